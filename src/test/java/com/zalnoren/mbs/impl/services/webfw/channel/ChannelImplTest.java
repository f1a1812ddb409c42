/*
 * Checks that invalidating an HTTP session removes its channel from the ChannelsManagerImpl and
 * leaves the channel answering only with IllegalStateException. Proxies stand in for the servlet
 * container: the session stores attributes in a map and calls the binding listener methods, and
 * the request supplies only the session and the locales. The channel is built directly from that
 * request, then looked up by the session id.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.Test;

import com.zalnoren.util.ref.Log;

public class ChannelImplTest {

	@Test
	public void invalidatedSessionRemovesItsChannel() {
		// A Log with no bundle context skips the LogService lookup, and with printOnConsole off by
		// default it prints nothing.
		Activator.log = new Log(null);
		// a session that unbinds its attributes when invalidated, as a servlet container does
		Map<String, Object> attributes = new HashMap<>();
		// A one-element array lets the handler lambda refer to the proxy that is still being
		// built.
		HttpSession[] session = new HttpSession[1];
		session[0] = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpSession.class },
			(proxy, method, args) -> {
				switch (method.getName()) {
				case "getId": return "s1";
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute":
					attributes.put((String) args[0], args[1]);
					((HttpSessionBindingListener) args[1]).valueBound(new HttpSessionBindingEvent(session[0], (String) args[0], args[1]));
					return null;
				case "invalidate":
					// removeAttribute falls to the default branch and leaves the map untouched, so
					// unbinding listeners cannot change the key set during this loop.
					for (String name : attributes.keySet()) {
						((HttpSessionBindingListener) attributes.get(name)).valueUnbound(new HttpSessionBindingEvent(session[0], name));
					}
					attributes.clear();
					return null;
				// hashCode gets a fixed value, since a null result for an int method would throw.
				default: return method.getName().equals("hashCode") ? 1 : null;
				}
			});
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
			(proxy, method, args) -> {
				switch (method.getName()) {
				case "getSession": return session[0];
				case "getLocale": return Locale.ENGLISH;
				case "getLocales": return Collections.enumeration(Collections.singletonList(Locale.ENGLISH));
				default: return null;
				}
			});
		ChannelsManagerImpl manager = new ChannelsManagerImpl();
		ChannelImpl channel = new ChannelImpl(request, manager, new Config());
		// The channel is registered under its session id, "s1".
		assertSame(channel, manager.getChannel("s1"));
		session[0].invalidate();
		assertNull(manager.getChannel("s1"));
		try {
			channel.subscribe("a");
			fail("destroyed channel answered");
		} catch (IllegalStateException expected) {
		}
	}
}
