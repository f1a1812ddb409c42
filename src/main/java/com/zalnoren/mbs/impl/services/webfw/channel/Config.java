/*
 * Holds the channel's settings: a global instance is filled from OSGi configuration through
 * updated, and per-request instances copy it, overriding any value the servlet request supplies as
 * a parameter of the same name. The same key strings serve as request parameter names and as
 * configuration property names, and Util turns the raw values into ints with a fallback. A missing
 * or malformed number falls back to the class default in updated, or to the global value in
 * reinit. updated also sets the logging flags of Activator.log.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import java.util.Dictionary;

import javax.servlet.ServletRequest;

import org.osgi.service.cm.ManagedService;

class Config implements ManagedService {

	/**
	 * Each key is read both as a request parameter in reinit and as a configuration property in
	 * updated.
	 */
	private static String BROWSER_BUFFER_SIZE = "browserBufferSize";
	private static String QUEUE_PUSH_INTERVAL = "queuePushInterval";
	private static String HEARTBEAT_INTERVAL = "heartbeatInterval";
	private static String QUEUE_SIZE = "queueSize";
	private static String SUBSCRIPTIONS ="subscriptions";
	private static String MAX_PUSH_ERRORS = "maxPushErrors";
	private static String ENCODING ="encoding";
	private static String AUTOFLUSH = "autoflush";
	private static String INVALIDATE = "invalidate";
	
	/**
	 * 1024 * 32 = 32768 bytes.
	 */
	private static int DEFAULT_BROWSER_BUFFER_SIZE = 1024 * 32;
	private static int DEFAULT_QUEUE_PUSH_INTERVAL = 3000;
	private static int DEFAULT_HEARTBEAT_INTERVAL = 3000;
	private static int DEFAULT_QUEUE_SIZE = 50;
	private static int DEFAULT_MAX_PUSH_ERRORS = -1;
	private static int DEFAULT_INVALIDATE = -1;

	private int browserBufferSize = DEFAULT_BROWSER_BUFFER_SIZE;
	private int queuePushInterval = DEFAULT_QUEUE_PUSH_INTERVAL;
	private int heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
	private int queueSize = DEFAULT_QUEUE_SIZE;
	private int maxPushErrors = DEFAULT_MAX_PUSH_ERRORS;	
	private String encoding;
	private String [] subscriptions;
	private boolean autoflush;
	private int invalidate = DEFAULT_INVALIDATE;
	
	/**
	 * encoding also starts null, so a fresh instance has no encoding, no subscriptions and
	 * autoflush off until reinit or updated runs.
	 */
	Config() {
		this.autoflush = false;
		this.subscriptions = null;
	}
	
	/**
	 * With a null request the instance keeps the class defaults and never reads global.
	 */
	Config(ServletRequest req, Config global) {
		this();
		if (req != null) {
			reinit(req, global);
		}
	}	
	
	/**
	 * Passing this as the fallback means only parameters present in the request change a value;
	 * absent ones keep their current setting.
	 */
	void reinit(ServletRequest req) {
		reinit(req, this);
	}
	
	/**
	 * global must be non-null. Each field takes the request parameter when present, else global's
	 * value; an unparsable number such as queueSize=abc also falls back to global's value.
	 */
	void reinit(ServletRequest req, Config global) {
		this.browserBufferSize = Util.getInt(req, BROWSER_BUFFER_SIZE, global.getBrowserBufferSize());
		this.queuePushInterval = Util.getInt(req, QUEUE_PUSH_INTERVAL, global.getQueuePushInterval());
		this.queueSize = Util.getInt(req, QUEUE_SIZE, global.getQueueSize());
		this.maxPushErrors = Util.getInt(req, MAX_PUSH_ERRORS, global.getMaxPushErrors());
		this.heartbeatInterval = Util.getInt(req, HEARTBEAT_INTERVAL, global.getHeartbeatInterval());
		
		// subscriptions may carry several values, so all of them are read; global's array is
		// assigned by reference, not copied.
		String[] newSubs = req.getParameterValues(SUBSCRIPTIONS);
		this.subscriptions = newSubs != null ? newSubs : global.getSubscriptions();
		
		String tmp = req.getParameter(ENCODING);
		this.encoding = tmp != null ? tmp : global.getEncoding();

		tmp = req.getParameter(AUTOFLUSH);
		// Any text other than a case-insensitive true, e.g. autoflush=yes, gives false.
		this.autoflush = tmp != null ? Boolean.valueOf(tmp).booleanValue() : global.isAutoflush();

		this.invalidate = Util.getInt(req, INVALIDATE, global.getInvalidate());
	}
	
	int getBrowserBufferSize() {
		return browserBufferSize;
	}

	int getQueuePushInterval() {
		return queuePushInterval;
	}

	int getHeartbeatInterval() {
		return heartbeatInterval;
	}

	int getQueueSize() {
		return queueSize;
	}

	int getMaxPushErrors() {
		return maxPushErrors;
	}

	String[] getSubscriptions() {
		return subscriptions;
	}
	
	boolean isAutoflush() {
		return autoflush;
	}

	String getEncoding() {
		return encoding;
	}

	int getInvalidate() {
		return invalidate;
	}
	
	/**
	 * A null dictionary leaves every setting unchanged. Otherwise each integer setting resets to
	 * its class default unless the property holds an Integer, so a dictionary that drops a key
	 * restores that key's default.
	 */
	public void updated(Dictionary props) {
		if (props != null) {
			this.browserBufferSize = Util.getInt(props, BROWSER_BUFFER_SIZE, DEFAULT_BROWSER_BUFFER_SIZE);
			this.queuePushInterval = Util.getInt(props, QUEUE_PUSH_INTERVAL, DEFAULT_QUEUE_PUSH_INTERVAL);
			this.queueSize = Util.getInt(props, QUEUE_SIZE, DEFAULT_QUEUE_SIZE);
			this.maxPushErrors = Util.getInt(props, MAX_PUSH_ERRORS, DEFAULT_MAX_PUSH_ERRORS);
			this.heartbeatInterval = Util.getInt(props, HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL);
			this.invalidate = Util.getInt(props, INVALIDATE, DEFAULT_INVALIDATE);
		
			Object o = props.get(SUBSCRIPTIONS);
			// Only a String array is accepted; a single String or any other type clears the
			// subscriptions.
			if (o instanceof String []) {
				this.subscriptions = (String [])o;
			} else {
				this.subscriptions = null;
			}
			
			o = props.get(ENCODING);
			if (o instanceof String) {
				this.encoding = (String)o;
			} else {
				this.encoding = null;
			}
			
                        // The logging flags change only when their properties are present, parsed
                        // from the value's text.
                        o = props.get(Activator.LOG_DEBUG_PROPERTY);
                        if (o != null)  Activator.log.setDebug(Boolean.valueOf(o.toString()).booleanValue());
                        o = props.get(Activator.LOG_PRINT_PROPERTY);
                        if (o != null)  Activator.log.setPrintOnConsole(Boolean.valueOf(o.toString()).booleanValue());			
                        
			// Unlike the other settings, an absent autoflush keeps its previous value instead of
			// resetting.
			o = props.get(AUTOFLUSH);
			if (o != null) {
				if (o instanceof Boolean) {
					this.autoflush = ((Boolean)o).booleanValue();
				} else {
					this.autoflush = Boolean.valueOf(o.toString()).booleanValue();
				}
			}
			
		}
	}

	public String toString() {
		return new StringBuffer()
		.append(BROWSER_BUFFER_SIZE).append('=').append(this.browserBufferSize).append('\n')
		.append(HEARTBEAT_INTERVAL).append('=').append(this.heartbeatInterval).append('\n')
		.append(QUEUE_PUSH_INTERVAL).append('=').append(this.queuePushInterval).append('\n')
		.append(QUEUE_SIZE).append('=').append(this.queueSize).append('\n')
		.append(MAX_PUSH_ERRORS).append('=').append(this.maxPushErrors).append('\n')
		.append(AUTOFLUSH).append('=').append(this.autoflush).append('\n')
		.append(ENCODING).append('=').append(this.encoding)
		.toString();
	}

}
