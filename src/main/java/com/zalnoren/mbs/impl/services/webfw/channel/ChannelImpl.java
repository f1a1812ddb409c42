/*
 * A push channel bound to one HTTP session. Server code queues script snippets with sendHTMLEvent,
 * and start holds a long-lived response open and streams those snippets to the browser. The
 * channel stores itself as the session's "channel" attribute, so the container's binding callbacks
 * drive its lifecycle: valueBound registers it with the manager, and valueUnbound marks it
 * destroyed and releases its state. Producers and the writer thread coordinate through the queue
 * and the lock object, and each enqueue, subscribe, flush or idle notifies lock so that a waiting
 * start loop wakes. Once the channel is destroyed, the Channel accessors throw
 * IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.mbs.services.webfw.channel.Channel;
import org.mbs.services.webfw.channel.ChannelException;
import org.mbs.services.webfw.util.WebUtil;

class ChannelImpl implements Channel, HttpSessionBindingListener {

	/** log head */
	private static final String LOG_HEAD = "[ChannelImpl]: ";
	/** header template */
	private static final String HEAD_TEMPLATE = Util.loadString(
		ChannelImpl.class.getResourceAsStream("head.html"));
	/** heartbeat javascript code [for real length] */
	private static final String HEARTBEAT = "<script language=\"JavaScript\" type=\"text/javascript\">_cbeat();</script>\n";
	/**
	 * The length is counted in chars and is subtracted from the browser buffer budget in start
	 * each time a heartbeat is written.
	 */
	private static final int HEARTBEAT_LENGTH = HEARTBEAT.length();
	/** constant message */
	private static final IllegalStateException illegalState = new IllegalStateException("Channel is destroyed");

	/** status - destroyed */
	private static final int STATUS_DESTROYED	= -1;
	/** status - idle */
	private static final int STATUS_IDLE		= 0;
	/** status - open */
	private static final int STATUS_OPEN		= 1;

	/** log head for this channel */
	private String logHead;

	/**
	 * This monitor is used only for wait/notify between the threads that produce events and the
	 * start loop. It is separate from the queue monitor and from this.
	 */
	private final Object lock = new Object();

	/** channel header */
	private char[] head;

	/** channels manager */
	private ChannelsManagerImpl channelsManager;

	/** http session */
	private HttpSession httpSession;

	/** user agent */
	private String userAgent;

	/** remote host */
	private String remoteHost;

	/** channel id */
	private String channelID;
	/** channel configuration object */
	Config config;

	/** list of locales */
	private Vector locales;

	/** preferred locale */
	private Locale locale;

	/** messages queue */
	private GuardedQueue queue;

	/** subscribed pages */
	private Vector subscribedPages;

	/** status (see STATUS_* constants above) */
	private int status;

	/** number push errors so far */
	private int errors;

	/** max push errors (queue full) allowed. */
	private int maxErrors;

	/** channel invalidate time */
	private long invalidateMs;

	/** time of last activity */
	private long lastActivity = -1;

	/** flush flag */
	private boolean flush = false;

	/** last heart beat period */
	private long lastBeat;

	/**
	 * Channel constructor.
	 * @param req http servlet request
	 * @param manager the channel manager implementation
	 * @param global the global configuration object
	 */
	ChannelImpl(HttpServletRequest req, ChannelsManagerImpl manager, Config global) {
		this.channelsManager = manager;
		this.status = STATUS_IDLE;

		this.config = new Config(req, global);
		this.queue = new GuardedQueue(config.getQueueSize());
		this.maxErrors = config.getMaxPushErrors();
		this.errors = 0;
		reinit(req);

		String head = HEAD_TEMPLATE;
		// The timeout is twice the heartbeat interval, so an interval of 5000 gives the text
		// "10000".
		head = WebUtil.replace(head, "${timeout}", Integer.toString(config.getHeartbeatInterval() * 2));
		this.head = head.toCharArray();

		// getSession(true) creates the session if needed. The channel id is the session id, so
		// each session has one channel.
		this.httpSession = req.getSession(true);
		this.channelID = httpSession.getId();
		this.logHead = LOG_HEAD + "[HOST=" + this.remoteHost + ",ID=" + this.channelID + "] ";
		// Binding fires valueBound, which adds this channel to the manager, so the fields used by
		// other threads must be set before this line.
		httpSession.setAttribute("channel", this);

		// The configured value is multiplied by 1000, so 60 becomes 60000. A result of 0 or less
		// turns off the check in assertInvalidateTime.
		invalidateMs = config.getInvalidate() * 1000;

	}

	/**
	 * Refreshes the client details from a new request in the same session. The locale list is
	 * reused and refilled in the order the request gives.
	 */
	void reinit(HttpServletRequest req) {
		this.userAgent = req.getHeader("user-agent");
		this.remoteHost = req.getRemoteAddr();
		this.locale = req.getLocale();
		if (this.locales == null) {
			this.locales = new Vector(5);
		} else {
			this.locales.removeAllElements();
		}

		for (Enumeration e = req.getLocales(); e.hasMoreElements();) {
			this.locales.addElement(e.nextElement());
		}
	}

	private void assertDestroyed(String msg) {
		if (status == STATUS_DESTROYED) {
			illegalState.fillInStackTrace();
			Activator.log.error(this.logHead + msg, illegalState);
			throw illegalState;
		}
	}
	
	public String getChannelID() {
		assertDestroyed("getChannelID()");
		return this.channelID;
	}

	public Locale getLocale() {
		assertDestroyed("getLocale()");
		return this.locale;
	}

	/**
	 * Returns a fresh array, so callers cannot change the channel's list.
	 */
	public Locale[] getLocales() {
		assertDestroyed("getLocales()");
		Locale[] ret = new Locale[this.locales.size()];
		this.locales.copyInto(ret);
		return ret;
	}

	public String getRemoteHost() {
		assertDestroyed("getRemoteHost()");
		return this.remoteHost;
	}

	public Object getSessionAttribute(String name) {
		assertDestroyed("getSessionAttribute()");
		return this.httpSession.getAttribute(name);
	}

	/**
	 * Returns null, not an empty array, when nothing was ever subscribed. Default subscriptions
	 * from config are not included.
	 */
	public String[] getSubscribedPages() {
		assertDestroyed("getSubscribedPages()");
		String[] ret = null;
		if (subscribedPages != null) {
			synchronized (this.subscribedPages) {
				ret = new String[subscribedPages.size()];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = this.subscribedPages.elementAt(i).toString();
				}
			}
		}
		return ret;
	}

	public String getUserAgent() {
		assertDestroyed("getUserAgent()");
		return this.userAgent;
	}


	public void sendHTMLEvent(String script) throws ChannelException {
		assertDestroyed("sendHTMLEvent()");
		assertInvalidateTime();
		synchronized (queue) {
			// When push reports that the script could not be added within the configured push
			// interval, the failure is counted and a ChannelException is thrown.
			if (!queue.push(script, config.getQueuePushInterval())) {
				ChannelException e = new ChannelException("Queue is full, unable to add new element");
				// errors counts consecutive failures and is reset at the first success. With
				// maxErrors 3, the third failed push in a row destroys the channel. maxErrors of 0
				// or less never triggers self-destruction.
				errors++;
				if (maxErrors > 0 && errors >= maxErrors) {
					Activator.log.error(this.logHead + "sendHTMLEvent(): self destroying", null);
					// destroy only removes the session attribute, and the container then calls
					// valueUnbound, which does the teardown.
					destroy();
				} else {
					Activator.log.warning(this.logHead + "sendHTMLEvent(): channel is full", null);
				}
				throw e;
			}
			errors = 0;
		}
		// With autoflush, the open response ends after its current pass, so the browser gets the
		// event without waiting for the buffer to fill.
		if (config.isAutoflush()) {
			flush = true;
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * The method is synchronized so that two first subscribers cannot each create a list. Because
	 * isSubscribedFor also checks the default subscriptions, a page in the defaults is never added
	 * to the explicit list.
	 */
	public synchronized void subscribe(String pageAlias) {
		assertDestroyed("subscribe()");
		if (subscribedPages == null) {
			subscribedPages = new Vector(10);
		}
		synchronized (subscribedPages) {
			if (!isSubscribedFor(pageAlias)) {
				subscribedPages.addElement(pageAlias);
			}
		}
		if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "subscribe(): " + pageAlias, null); }
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void unsubscribe(String pageAlias) {
		assertDestroyed("unsubscribe()");
		if (subscribedPages != null) {
			synchronized(subscribedPages) {
				subscribedPages.removeElement(pageAlias);
			}
			if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "unsubscribe(): " + pageAlias, null); }
		}
	}

	public void unsubscribeAll() {
		assertDestroyed("unsubscribeAll()");
		if (subscribedPages != null) {
			synchronized(subscribedPages) {
				subscribedPages.removeAllElements();
			}
			if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "unsubscribeAll(): ", null); }
		}
	}
	

	/* (non-Javadoc)
	* @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
	*/
	public void valueBound(HttpSessionBindingEvent e) {
		// A channel that is already destroyed is not re-added. The notify wakes any thread waiting
		// on the session's monitor.
		if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "channel bound to HTTP session", null); }
		if (this.status != STATUS_DESTROYED) {
			this.channelsManager.addChannel(this);
			HttpSession session = e.getSession();
			synchronized (session) {
				session.notifyAll();
			}
		}
	}

	/* (non-Javadoc)
	* @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
	*/
	public void valueUnbound(HttpSessionBindingEvent e) {
		if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "destroying channel " + this.channelID, null); }
		// status is set first so that concurrent calls fail fast and the start loop condition
		// turns false.
		this.status = STATUS_DESTROYED;
		if (this.channelsManager != null) {
			this.channelsManager.removeChannel(this);
			this.channelsManager = null;
		}

		if (this.queue != null) {
			synchronized (this.queue) {
				this.queue.clear();
			}
			this.queue = null;
		}
		
		// Wakes a start loop blocked in wait so it sees the destroyed state and closes its
		// response.
		synchronized (lock) {
			lock.notifyAll();
		}

		if (this.subscribedPages != null) {
			this.subscribedPages.removeAllElements();
			this.subscribedPages = null;
		}

		this.logHead = null;
		this.channelID = null;
		this.remoteHost = null;
		this.userAgent = null;
		this.head = null;
		this.httpSession = null;
		this.locale = null;
		this.config = null;
	}

	//=========================================================================
	// Other public methods (not from Channel interface - but used in web code)
	//=========================================================================

	/**
	 * Checks whether this channel is subscribed for page with specified
	 * alias or not.
	 * @param pageID web page alias
	 * @return true OR false
	 */
	public boolean isSubscribedFor(String pageID) {
		// A destroyed channel or a null alias is never subscribed.
		if (status == STATUS_DESTROYED || pageID == null) {
			return false;
		}

		boolean result = false;
		if (subscribedPages != null) {
			synchronized(subscribedPages) {
				result = subscribedPages.contains(pageID);
			}
		}

		// The configured default subscriptions are checked only when the explicit list does not
		// already contain the alias.
		String[] defaultSubscriptions = config.getSubscriptions();
		if (!result && defaultSubscriptions != null) {
			for (int i = 0; i < defaultSubscriptions.length; i++) {
				if (defaultSubscriptions[i].equals(pageID)) {
					return true;
				}
			}
		}

		return result;
	}


	//=========================================================================
	// Methods used by ChannelServlet (package-level access)
	//=========================================================================

	/**
	 * Removes "channel" attribute from HTTP session.
	 */
	void destroy() {
		// This method only unbinds the attribute, and the real cleanup happens in valueUnbound. An
		// IllegalStateException means the session was already invalidated, and invalidation
		// unbinds the attribute anyway.
		if (status != STATUS_DESTROYED && httpSession != null) {
			try {
				httpSession.removeAttribute("channel");
			} catch (IllegalStateException ise) {
				// session already invalidated
			}
		}
	}


	/**
	 * Writes queued script lines to the page and flushes them, until the channel
	 * is idled, destroyed or flushed, or the browser buffer is exceeded.
	 * @param out reference to the page writer
	 * @param justCreated true if the channel was just created; then only the header is written
	 */
	void start(PrintWriter out, boolean justCreated) {
		// Starting a connection counts as activity, so the invalidate timer in
		// assertInvalidateTime restarts here.
		this.lastActivity = System.currentTimeMillis();
		this.status = STATUS_OPEN;
		// valueUnbound may null the fields on another thread, so this pass keeps its own references.
		Config config = this.config;
		GuardedQueue queue = this.queue;
		// The header is written on every connection, including the first one.
		out.write(head, 0, head.length);
		if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "start() entered", null); }
		// The budget is counted in chars, and a script is written whole even if it goes past the
		// budget. With a budget of 1000 and scripts of 600 and 500, bytesLeft becomes 400 and then
		// -100, so the loop stops and the response ends.
		int bytesLeft = config.getBrowserBufferSize();
		// On a just-created channel the loop body never runs, so the first response carries only
		// the header and the closing tags.
		while (status == STATUS_OPEN && !out.checkError() && queue != null && !justCreated) {
			boolean writeOk = false;
			justCreated = false;
			synchronized (queue) {
				while (!queue.isEmpty() && bytesLeft > 0) {
					String script = (String) queue.peek();
					int length = script.length();
					bytesLeft -= length;
					out.write(script, 0, length);
					// On a write error the script is not popped, so it stays queued for the next
					// connection.
					if (out.checkError()) {
						break;
					}
					queue.pop(1L);
					writeOk = true;
					this.lastActivity = System.currentTimeMillis();
					if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "WROTE SCRIPT, LENGTH=" + length + ", BODY:\n" + script, null); }
				}
			}

			if (bytesLeft <= 0) {
				if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "browser buffer exceeded " + config.getBrowserBufferSize(), null); }
				break;
			} else if (flush) {
				if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "flush performed - for faster response", null); }
				break;
			}

			long now = System.currentTimeMillis();
			// lastBeat starts at 0, so the first pass always writes a heartbeat. Heartbeats also
			// use up the buffer budget.
			if (now - lastBeat >= config.getHeartbeatInterval()) {
				out.write(HEARTBEAT, 0, HEARTBEAT_LENGTH);
				out.flush();
				bytesLeft = bytesLeft - HEARTBEAT_LENGTH;
				lastBeat = now;
			}

			// The thread waits only when nothing was written in this pass, for at most one
			// heartbeat interval. sendHTMLEvent, subscribe, flush, idle or valueUnbound can wake
			// it early.
			if (!writeOk) {
				synchronized (lock) {
					try {
						lock.wait(config.getHeartbeatInterval());
					} catch (InterruptedException e) {
						break;
					}
				}
			}

			// With autoflush on, the response ends after a single pass, or after a single wait
			// when nothing was written.
			if (status != STATUS_DESTROYED && config.isAutoflush() && !flush) {
				if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "auto-flush performed", null); }
				break;
			}
		}
		// The flush flag is cleared so that the next connection does not break out immediately.
		flush = false;
		out.write("</body></html>");
		out.flush();
		out.close();
		if (Activator.log.getDebug()) { Activator.log.debug(this.logHead + "start() exiting method, status = " + status, null); }
		// A destroyed status is kept, and any other status goes back to idle for the next request.
		if (status != STATUS_DESTROYED) {
			this.status = STATUS_IDLE;
		}
	}

	/**
	 * Makes this channel to break out of write script loop
	 */
	void idle() {
		// Setting idle makes a running start loop exit at its next check, and the notify cuts its
		// wait short. The servlet calls this when a new request for the same session arrives.
		status = STATUS_IDLE;
		synchronized (lock) {
			lock.notifyAll();
		}
		Thread.yield();
	}

	/** 
	 * forces execution of the events (if any)
	 */
	public void flush() {
		this.flush = true;
		synchronized (lock) {
			lock.notifyAll();
		}
		Thread.yield();
	}

	/**
	 * Asserts that channel is valid and has not been invalidated yet. If invalidate time
	 * is reached, channel is destroyed and exception is thrown.
	 * 
	 * @throws ChannelException
	 */
	private void assertInvalidateTime() throws ChannelException {
		// A lastActivity of -1 means no connection has been made yet. timeDiff then stays 0 and
		// the channel cannot expire. With invalidateMs 60000 and a last write 70000 ms ago, the
		// channel is destroyed and the call throws.
		if (invalidateMs > 0) {
			long timeDiff = 0;
			if (lastActivity > 0) {
				timeDiff = System.currentTimeMillis() - lastActivity;
			}
			if (timeDiff >= invalidateMs) {
				Activator.log.info(this.logHead + "sendHTMLEvent(): invalidate timeout exceeded");
				destroy();
				throw new ChannelException("Invalidate timeout exceeded");
			}
		}
	}
}
