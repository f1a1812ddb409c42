/*
 * Checks how Config takes its settings. updated reads a Dictionary of global values, while the
 * request constructor layers a request's parameters over a global Config. The tests trace which
 * value types are accepted, which values fall back, and that reinit keeps a channel's own values.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.junit.Test;

public class ConfigTest {

	/** A request that answers only its parameters. */
	static ServletRequest request(Map<String, String[]> params) {
		// Every call is answered by looking up args[0], so only methods whose first argument is a
		// parameter name are expected: getParameterValues gets the whole array, any other method
		// the first value or null.
		return (ServletRequest) Proxy.newProxyInstance(ConfigTest.class.getClassLoader(), new Class[] { ServletRequest.class },
			(proxy, method, args) -> {
				String[] values = params.get(args[0]);
				return method.getName().equals("getParameterValues") ? values : values == null ? null : values[0];
			});
	}

	@Test
	public void updatedTakesIntegersOnlyAndAutoflushAsBooleanOrText() {
		Config config = new Config();
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("heartbeatInterval", Integer.valueOf(500));
		props.put("queueSize", "7");
		props.put("browserBufferSize", Long.valueOf(9));
		props.put("autoflush", Boolean.TRUE);
		props.put("subscriptions", new String[] { "news" });
		config.updated(props);
		assertEquals(500, config.getHeartbeatInterval());
		// The queue size given as the text "7" and the buffer size given as a Long are not taken,
		// so the defaults 50 and 32768 stay.
		assertEquals(50, config.getQueueSize());
		assertEquals(32 * 1024, config.getBrowserBufferSize());
		assertTrue(config.isAutoflush());
		props.put("autoflush", "false");
		config.updated(props);
		assertFalse(config.isAutoflush());
		// Text is read without regard to case, so "TRUE" turns autoflush on.
		props.put("autoflush", "TRUE");
		props.put("subscriptions", "news");
		config.updated(props);
		assertTrue(config.isAutoflush());
		// A single String instead of an array clears the earlier subscriptions rather than keeping
		// them.
		assertNull(config.getSubscriptions());
		// no configuration: the values stay
		config.updated(null);
		assertEquals(500, config.getHeartbeatInterval());
	}

	@Test
	public void requestOverridesGlobalSettings() {
		Config global = new Config();
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("subscriptions", new String[] { "news" });
		props.put("queueSize", Integer.valueOf(5));
		props.put("encoding", "UTF-8");
		global.updated(props);
		// "x" is not a number, so the global queue size 5 stays, while autoflush comes from the
		// request.
		Config config = new Config(request(Map.of("queueSize", new String[] { "x" }, "autoflush", new String[] { "true" })), global);
		assertArrayEquals(new String[] { "news" }, config.getSubscriptions());
		assertEquals(5, config.getQueueSize());
		assertEquals("UTF-8", config.getEncoding());
		assertTrue(config.isAutoflush());
		config = new Config(request(Map.of("subscriptions", new String[] { "a", "b" }, "queueSize", new String[] { "9" })), global);
		assertArrayEquals(new String[] { "a", "b" }, config.getSubscriptions());
		assertEquals(9, config.getQueueSize());
		// a later request of the channel keeps the channel's own values
		config.reinit(request(Map.of()));
		assertArrayEquals(new String[] { "a", "b" }, config.getSubscriptions());
		assertEquals(9, config.getQueueSize());
	}
}
