/*
 * Stand-in for the platform's log library, which can't be had: a small working replacement with
 * only the members that the channel bundle calls. Each entry goes to the OSGi LogService when one
 * is registered, and to the console when printOnConsole is on.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class Log {

	private BundleContext bc;
	private boolean debug;
	private boolean printOnConsole;

	public Log(BundleContext bc) {
		this.bc = bc;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String message, Throwable t) {
		if (debug) {
			log(LogService.LOG_DEBUG, "DEBUG", message, t);
		}
	}

	public void info(String message) {
		log(LogService.LOG_INFO, "INFO", message, null);
	}

	public void warning(String message, Throwable t) {
		log(LogService.LOG_WARNING, "WARNING", message, t);
	}

	public void error(String message, Throwable t) {
		log(LogService.LOG_ERROR, "ERROR", message, t);
	}

	public void close() {
		bc = null;
	}

	private void log(int level, String levelName, String message, Throwable t) {
		if (printOnConsole) {
			System.out.println(levelName + " " + message);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
		BundleContext context = bc;
		if (context == null) {
			return;
		}
		try {
			ServiceReference ref = context.getServiceReference(LogService.class.getName());
			LogService logService = ref != null ? (LogService) context.getService(ref) : null;
			if (logService != null) {
				logService.log(level, message, t);
				context.ungetService(ref);
			}
		} catch (IllegalStateException e) {
			// the bundle context is no longer valid
		}
	}
}
