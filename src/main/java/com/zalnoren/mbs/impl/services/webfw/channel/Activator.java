/*
 * Runs the channel service inside the OSGi framework. start registers a managed-service
 * configuration object, builds the channels manager and the servlet, and listens for the HTTP
 * service. addingService binds the first HTTP service it sees, mounts the servlet at /channel and
 * then publishes the channels manager as a service. removedService undoes both steps when that
 * same reference goes away. httpRef and httpService are shared by these synchronized paths and hold
 * at most one bound HTTP service at a time. stop removes the listener before it unbinds, so no late
 * event can bind again during teardown.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.webfw.channel.ChannelsManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator, ServiceListener {

	/** alias of the channel servlet */
	private static final String ALIAS = "/channel";
	/** debug and info log head */
	private static final String LOG_HEAD = "[Activator]: ";
	/** property specifying whether to log debug entries or not */
	static final String LOG_DEBUG_PROPERTY  = "mbs.webfw.channel.debug";
	/** property specifying whether to print log entries */
	static final String LOG_PRINT_PROPERTY = "mbs.webfw.channel.printOnConsole";
	/** global configuration service pid */
	private static final String SERVICE_PID = "mbs.webfw.channel.pid";
	
	/** http service class name */
	private static final String HTTP_SERVICE_CLASS = HttpService.class.getName();
	/** channels manager class name */
	private static final String CHANNELS_MANAGER_CLASS = ChannelsManager.class.getName();
	
	/** bundle context */
	private BundleContext bc;
	/** channels manager implementation - registered as a shared service */
	private ChannelsManagerImpl channelsManager;
	/** channels manager registration */
	private ServiceRegistration channelsManagerRegistration;
	/** configuration manager - a managed service */
	private Config globalConfiguration;
	/** managed service registration */
	private ServiceRegistration globalConfigurationRegistration;
	/** http service reference */
	private ServiceReference httpRef;
	/** http service object */
	private HttpService httpService;
	/** channel servlet implementation */
	private ChannelServlet channelServlet;
	/** log object */
	static Log log;

 	/* (non-Javadoc)
	* @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	*/
	public void start(BundleContext bc) throws Exception {
	
		this.bc = bc;
		
		// create the logging object
		log = new Log(bc);
		// Boolean.getBoolean reads JVM system properties, and each flag is on only when its
		// property equals "true", ignoring case.
		log.setDebug(Boolean.getBoolean(LOG_DEBUG_PROPERTY));
		log.setPrintOnConsole(Boolean.getBoolean(LOG_PRINT_PROPERTY));

		// register global configuration object
		Dictionary props = new Hashtable(2);
		// The service.pid lets a Configuration Admin implementation deliver the configuration
		// stored under this pid to the Config object.
		props.put("service.pid", SERVICE_PID);
		globalConfiguration = new Config();
		globalConfigurationRegistration = this.bc.registerService(ManagedService.class.getName(),
			globalConfiguration, props);

		// create channels manager
		channelsManager = new ChannelsManagerImpl();
		// The alias is set before any other bundle can reach the manager, because the manager is
		// published only in addingService.
		channelsManager.setChannelServletAlias(ALIAS);
		// create channel servlet
		channelServlet = new ChannelServlet();
	
		// The listener is added before the current reference is looked up, so an HTTP service
		// registered in between is not missed. If both paths report the same service, the
		// httpService guard in addingService ignores the second one.
		this.bc.addServiceListener(this, "(objectClass=" + HTTP_SERVICE_CLASS + ")");
		// getServiceReference returns null when no HTTP service exists yet, and addingService
		// returns at once in that case.
		addingService(this.bc.getServiceReference(HTTP_SERVICE_CLASS));
	}

	/* (non-Javadoc)
	* @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	*/
	public void stop(BundleContext bc) throws Exception {
		
		// The listener is removed first so that a REGISTERED event arriving during teardown cannot
		// bind a new HTTP service.
		bc.removeServiceListener(this);
		
		// Passing the bound reference makes removedService's identity check match. When nothing is
		// bound, httpRef is null and the call does nothing.
		removedService(httpRef);

		if (channelsManager != null) {
			channelsManager.close();
			channelsManager = null;
		}

		if (channelsManagerRegistration != null) {
			channelsManagerRegistration.unregister();
			channelsManagerRegistration = null;	
		}

		if (globalConfigurationRegistration != null) {
			globalConfigurationRegistration.unregister();
			globalConfigurationRegistration = null;	
		}
		globalConfiguration = null;

		channelServlet = null;
		this.bc = null;
		
		// The log is closed last because the steps above may still write to it.
		log.close();
	}


	/**
	 * Register servlets (if not already registered) - when http service appears 
	 * @return the http service object, or null if nothing was registered
	 */	
	private synchronized Object addingService(ServiceReference ref) {
		// A null reference means no HTTP service is present. A non-null httpService means one is
		// already bound, so only the first HTTP service gets the servlet.
		if (ref == null || httpService != null) {
			return null;
		}
		if (log.getDebug()) { log.debug(LOG_HEAD + "addingService() - got http service", null); }
		httpRef = ref;
		httpService = (HttpService) bc.getService(ref);
		try {
			// register channel servlet and initialize it
			if (log.getDebug()) { log.debug(LOG_HEAD + "addingService() - registering servlet", null); }
			// init runs before registerServlet so the servlet holds its manager and configuration
			// before its first request.
			channelServlet.init(channelsManager, globalConfiguration);
			httpService.registerServlet(ALIAS, channelServlet, null, null);
			// The manager is published only after the servlet was mounted. If registerServlet
			// throws, the catch logs the error, the manager stays unpublished and the HTTP service is
			// released, so a later one can bind.
			channelsManagerRegistration = bc.registerService(CHANNELS_MANAGER_CLASS, channelsManager, null);
		} catch (Exception e) {
			log.error(LOG_HEAD + "addingService() - servlet registration failed", e);
			bc.ungetService(ref);
			httpService = null;
			httpRef = null;
		}
		return httpService;
	}

	/**
	 * Unregister servlets - when http service is leaving
	 */	
	private synchronized void removedService(ServiceReference ref) {
		// The comparison is by identity, so UNREGISTERING events for other HTTP services are
		// ignored.
		if (httpRef == null || httpRef != ref) {
			return;
		}

		if (log.getDebug()) { log.debug(LOG_HEAD + "removedService() - http has gone away", null); }
		// Only the alias and the manager's registration are withdrawn here. The channels manager
		// object and its channels stay alive until stop.
		httpService.unregister(ALIAS);
		bc.ungetService(httpRef);
		httpService = null;
		httpRef = null;
		if (channelsManagerRegistration != null) {
			channelsManagerRegistration.unregister();
			channelsManagerRegistration = null;
		}
	}

	/* (non-Javadoc)
	* @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	*/
	public void serviceChanged(ServiceEvent e) {
		ServiceReference ref = e.getServiceReference();
		// Event types other than REGISTERED and UNREGISTERING, such as MODIFIED, are ignored.
		switch (e.getType()) {
			case ServiceEvent.REGISTERED : 
				addingService(ref);
				break;
				
			case ServiceEvent.UNREGISTERING :
				removedService(ref);
				break;
		}
	}
}
