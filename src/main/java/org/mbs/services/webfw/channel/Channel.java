package org.mbs.services.webfw.channel;

import java.util.Locale;

/**
 * A push channel to one browser, bound to its HTTP session. Obtained from the ChannelsManager
 * service by its id, the HTTP session id.
 */
public interface Channel {

	String getChannelID();

	Locale getLocale();

	Locale[] getLocales();

	String getRemoteHost();

	Object getSessionAttribute(String name);

	String[] getSubscribedPages();

	String getUserAgent();

	/**
	 * Queues a script snippet for the browser.
	 * @param script the script to send
	 * @throws ChannelException when the queue stays full or the channel has expired
	 */
	void sendHTMLEvent(String script) throws ChannelException;

	void subscribe(String pageAlias);

	void unsubscribe(String pageAlias);

	void unsubscribeAll();

	/**
	 * Ends the open response so that the queued scripts reach the browser at once.
	 */
	void flush();
}
