/*
 * Serves both the channel script and the long-lived push response under one alias. Each request
 * finds or creates the ChannelImpl stored in its HTTP session. A request with a frame parameter
 * receives channel.js with its placeholders filled in. Any other request is handed to
 * ChannelImpl.start, which keeps the response open while queued scripts stream out. Before either,
 * caching is turned off on every level and the content type is chosen from the channel's
 * configured encoding.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.mbs.services.webfw.util.WebUtil;
import org.virtuas.tm2.util.XProperties;

class ChannelServlet extends HttpServlet {

	/** log head */
	private static final String LOG_HEAD = "[ChannelServlet]: ";
	/** content type for header */
	private static final String CONTENT_TYPE = "text/html; charset=";
	/** content type for platform code page (default - used when no specified in global settings) */
	private static final String PLATFORM_CONTENT_TYPE = 
		new StringBuffer(CONTENT_TYPE).append(XProperties.PLATFORM_UTF_ENCODING).toString();
	/** content type for UTF-8 code page */
	private static final String UTF_CONTENT_TYPE = 
		new StringBuffer(CONTENT_TYPE).append("UTF-8").toString();

	/** contents of CHANNEL_JS */
	private static final String CHANNEL_JS = Util.loadString(
		ChannelServlet.class.getResourceAsStream("channel.js"));

	/** channel manager implementation */
	private ChannelsManagerImpl channelsManager;
	/** global configuration object */
	private Config globalConfig;
	
	/**
	 * Initializes servlet.
	 * @param channelsManager the channels manager implementation
	 * @param globalConfig the global configuration object
	 */	
	void init(ChannelsManagerImpl channelsManager, Config globalConfig) {
		this.channelsManager = channelsManager;
		this.globalConfig = globalConfig;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		// prevent all caching - on any level
		resp.setBufferSize(0);
		// These headers keep the browser and any proxy from caching or compressing the stream,
		// because pushed scripts must arrive at once.
		resp.addHeader("Pragma", "no-cache");
		resp.addHeader("Expires", "-1");
		resp.addHeader("Last-Modified", DateFormat.format());
		resp.addHeader("Cache-Control", "private, no-cache, no-store, must-revalidate, max-age=0");
		resp.setHeader("Connection", "close");
		resp.setHeader("x-no-compress", "yes");

		// acquire http session
		HttpSession session = req.getSession(true);
		ChannelImpl channel;
		Object o;
		boolean justCreated = false;

		// For an existing channel, the client details and configuration are refreshed from this
		// request. idle then ends any start loop still running on an older request, so one
		// response writes for the channel at a time.
		if ((o = session.getAttribute("channel")) != null && o instanceof ChannelImpl) {
			channel = (ChannelImpl) o;
			channel.reinit(req);
			channel.config.reinit(req);
			channel.idle();
		} else {
			if (Activator.log.getDebug()) { Activator.log.debug(LOG_HEAD + "creating new channel", null); }
			// This drops any attribute value that is not a ChannelImpl. The constructor then binds
			// the new channel under the same name.
			session.removeAttribute("channel");
			channel = new ChannelImpl(req, channelsManager, globalConfig);
			justCreated = true;
		}

		String encoding = channel.config.getEncoding();
		PrintWriter out;
		if (encoding != null) {
			// An encoding that contains "utf" in any case, such as "UTF-8", takes this path. The
			// writer is obtained under the platform content type, and only the header is switched
			// to UTF-8 afterwards, since a writer's encoding is fixed once getWriter returns.
			boolean utfHack = encoding.toLowerCase().indexOf("utf") != -1;
			if (utfHack) {
				resp.setContentType(PLATFORM_CONTENT_TYPE);	
			} else {
				resp.setContentType(new StringBuffer(CONTENT_TYPE).append(encoding).toString());
			}			
			out = resp.getWriter();
			if (utfHack) {
				resp.setContentType(UTF_CONTENT_TYPE);	
			}
		} else {
			resp.setContentType("text/html");
			out = resp.getWriter();
		}
		// With a frame parameter the response is the script, not the push stream, so no start loop
		// runs for it.
		String frame = req.getParameter("frame");
		if (frame != null) {
			resp.setContentType("text/javascript");
			String ret = CHANNEL_JS;
			ret = WebUtil.replace(ret, "${timeout}", Integer.toString(channel.config.getHeartbeatInterval() * 2));
			// The frame and the request URI are escaped because both are inserted into script
			// code.
			ret = WebUtil.replace(ret, "${frame}", escapeScript(frame));
			ret = WebUtil.replace(ret, "${location}", escapeScript(req.getRequestURI()));
			out.println(ret);
			out.flush();
		} else {
			// Blocks the request thread until the channel ends the response.
			channel.start(out, justCreated);
		}
		out.close();
		resp.flushBuffer();
	}


	/* (non-Javadoc)
	* @see javax.servlet.GenericServlet#destroy()
	*/
	public void destroy() {
		super.destroy();
		this.channelsManager = null;
		this.globalConfig = null;
	}
	
	/**
	 * Encodes a value for insertion into script code, writing every character
	 * other than ASCII letters, digits, '_' and '.' as a unicode escape.
	 * @param value the value to encode
	 * @return the encoded value
	 */
	private static String escapeScript(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '.') {
				buf.append(c);
			} else {
				String hex = Integer.toHexString(c);
				buf.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					buf.append('0');
				}
				buf.append(hex);
			}
		}
		return buf.toString();
	}
}
