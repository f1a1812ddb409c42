package com.zalnoren.mbs.impl.services.webfw.channel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mbs.services.webfw.channel.Channel;
import org.mbs.services.webfw.channel.ChannelException;
import org.mbs.services.webfw.channel.ChannelsManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The bundle as it runs: an embedded Felix with Felix HTTP Jetty, Config Admin and Log, and the
 * packaged channel bundle, on a free port of localhost.
 */
public class ChannelIT {

	private static Framework framework;
	private static BundleContext bc;
	private static Bundle jetty, channelBundle;
	private static ServiceTracker managers;
	private static String base;
	private static int heartbeatMark = 300;

	@BeforeClass
	public static void startFramework() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		base = "http://localhost:" + port + "/channel";
		Map<String, String> props = new HashMap<>();
		props.put(Constants.FRAMEWORK_STORAGE, "target/it-cache");
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.mbs.services.webfw.channel;version=1.0.0,"
			+ "org.osgi.service.cm;version=1.6.0");
		props.put("org.osgi.service.http.port", Integer.toString(port));
		props.put("org.apache.felix.http.host", "localhost");
		framework = new FrameworkFactory().newFramework(props);
		framework.start();
		bc = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (String name : new String[] { "http.servlet-api", "http.jetty", "configadmin", "log" }) {
			bundles.add(bc.installBundle(new File("target/felix/bundle/org.apache.felix." + name + ".jar").toURI().toString()));
		}
		jetty = bundles.get(1);
		channelBundle = bc.installBundle(new File("target/channel.jar").toURI().toString());
		bundles.add(channelBundle);
		for (Bundle b : bundles) {
			b.start();
		}
		managers = new ServiceTracker(bc, ChannelsManager.class.getName(), null);
		managers.open();
		assertNotNull(managers.waitForService(10000));
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	private static ChannelsManager manager() throws InterruptedException {
		return (ChannelsManager) managers.waitForService(10000);
	}

	/** A browser: a client that keeps its session cookie. */
	private static HttpClient browser() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	private static HttpResponse<String> get(HttpClient client, String query, String... headers) throws Exception {
		return getAsync(client, query, headers).get();
	}

	private static CompletableFuture<HttpResponse<String>> getAsync(HttpClient client, String query, String... headers) {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + query)).timeout(java.time.Duration.ofSeconds(20));
		if (headers.length > 0) {
			req.headers(headers);
		}
		return client.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The channel id: the session id as the servlet sees it under Felix HTTP. */
	private static String channelID(HttpClient client) {
		HttpCookie cookie = ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().get(0);
		return cookie.getValue().substring(0, cookie.getValue().indexOf('.')) + "-org.osgi.service.http";
	}

	/** Opens a channel with the frame request and returns it from the manager. */
	private static Channel open(HttpClient client, String params) throws Exception {
		assertEquals(200, get(client, "?frame=f" + params).statusCode());
		Channel channel = manager().getChannel(channelID(client));
		assertNotNull(channel);
		return channel;
	}

	/** Sets the global settings and waits until a new channel's script shows them; returns their heartbeat interval. */
	private static int global(Object... keyValues) throws Exception {
		Hashtable<String, Object> props = new Hashtable<>();
		int mark = ++heartbeatMark;
		props.put("heartbeatInterval", Integer.valueOf(mark));
		for (int i = 0; i < keyValues.length; i += 2) {
			props.put((String) keyValues[i], keyValues[i + 1]);
		}
		ServiceTracker admins = new ServiceTracker(bc, ConfigurationAdmin.class.getName(), null);
		admins.open();
		((ConfigurationAdmin) admins.waitForService(10000)).getConfiguration("mbs.webfw.channel.pid", null).update(props);
		admins.close();
		for (int i = 0; !get(browser(), "?frame=f").body().contains("= " + (mark * 2) + ";"); i++) {
			assertTrue("settings not applied", i < 100);
			Thread.sleep(100);
		}
		return mark;
	}

	private static void assertDestroyed(Channel channel) {
		try {
			channel.getChannelID();
			fail("destroyed channel answered");
		} catch (IllegalStateException expected) {
		}
	}

	private static boolean isSubscribedFor(Channel channel, String page) throws Exception {
		java.lang.reflect.Method m = channel.getClass().getMethod("isSubscribedFor", String.class);
		m.setAccessible(true);
		return ((Boolean) m.invoke(channel, page)).booleanValue();
	}

	@Test
	public void lifecycle() throws Exception {
		assertEquals("/channel", manager().getChannelServletAlias());
		HttpClient client = browser();
		Channel channel = open(client, "");

		jetty.stop();
		assertNull(bc.getServiceReference(ChannelsManager.class.getName()));
		// the channels stay until the bundle stops
		assertEquals(channelID(client), channel.getChannelID());
		jetty.start();
		assertEquals("/channel", manager().getChannelServletAlias());
		client = browser();
		channel = open(client, "");

		channelBundle.stop();
		assertNull(bc.getServiceReference(ChannelsManager.class.getName()));
		assertDestroyed(channel);
		channelBundle.start();
		open(browser(), "");
	}

	@Test
	public void channelScript() throws Exception {
		HttpClient client = browser();
		HttpResponse<String> resp = get(client, "?heartbeatInterval=700&frame=" + "a/b \u00e9_.9".replace(" ", "%20").replace("\u00e9", "%C3%A9"));
		assertTrue(resp.headers().firstValue("Content-Type").get().startsWith("text/javascript"));
		String js = resp.body();
		assertTrue(js, js.contains("\"a\\u002fb\\u0020\\u00e9_.9\""));
		assertTrue(js, js.contains("\"\\u002fchannel\""));
		assertTrue(js, js.contains("= 1400;"));
		assertFalse(js, js.contains("${"));
		assertNotNull(manager().getChannel(channelID(client)));
	}

	@Test
	public void pushStream() throws Exception {
		HttpClient client = browser();
		HttpResponse<String> first = get(client, "?encoding=ISO-8859-1");
		assertTrue(first.body(), first.body().startsWith("<html>") && first.body().contains("function _cbeat()"));
		assertTrue(first.body(), first.body().endsWith("</body></html>") && !first.body().contains("_cbeat();"));
		assertEquals("text/html;charset=iso-8859-1", first.headers().firstValue("Content-Type").get().toLowerCase());
		assertEquals("no-cache", first.headers().firstValue("Pragma").get());
		assertTrue(first.headers().firstValue("Cache-Control").get().contains("no-store"));
		assertTrue(first.headers().firstValue("Expires").isPresent() && first.headers().firstValue("Last-Modified").isPresent());

		Channel channel = manager().getChannel(channelID(client));
		channel.sendHTMLEvent("<script>one()</script>");
		channel.sendHTMLEvent("<script>two()</script>");
		channel.flush();
		String body = get(client, "").body();
		int one = body.indexOf("one()"), two = body.indexOf("two()");
		assertTrue(body, body.indexOf("</head>") < one && one < two && body.endsWith("</body></html>"));
	}

	@Test
	public void streamEnds() throws Exception {
		HttpClient client = browser();
		Channel channel = open(client, "&heartbeatInterval=100&browserBufferSize=30");
		// budget: the second script spends it, the third waits for the next response
		channel.sendHTMLEvent("<script>aaaaaaa()</script>");
		channel.sendHTMLEvent("<script>bbbbbbb()</script>");
		channel.sendHTMLEvent("<script>ccccccc()</script>");
		String body = get(client, "").body();
		assertTrue(body, body.contains("bbbbbbb()") && !body.contains("ccccccc()"));
		// autoflush: the response ends after one heartbeat pass
		body = get(client, "?autoflush=true").body();
		assertTrue(body, body.contains("ccccccc()") && body.contains("_cbeat();"));
		// idle: a newer request of the same session ends the open one
		client = browser();
		open(client, "&heartbeatInterval=100");
		CompletableFuture<HttpResponse<String>> open = getAsync(client, "");
		Thread.sleep(300);
		assertFalse(open.isDone());
		get(client, "?frame=f");
		assertTrue(open.get(5, TimeUnit.SECONDS).body().endsWith("</body></html>"));
		// destroyed: the open response ends
		open = getAsync(client, "");
		Thread.sleep(300);
		assertFalse(open.isDone());
		channelBundle.stop();
		channelBundle.start();
		assertTrue(open.get(5, TimeUnit.SECONDS).body().endsWith("</body></html>"));
	}

	@Test
	public void pushFromServerCode() throws Exception {
		HttpClient client = browser();
		get(client, "?frame=f", "User-Agent", "it-agent", "Accept-Language", "de-DE, fr;q=0.5");
		Channel channel = manager().getChannel(channelID(client));
		assertEquals(channelID(client), channel.getChannelID());
		assertEquals(Locale.GERMANY, channel.getLocale());
		assertArrayEquals(new Locale[] { Locale.GERMANY, Locale.FRENCH }, channel.getLocales());
		assertTrue(java.net.InetAddress.getByName(channel.getRemoteHost()).isLoopbackAddress());
		assertEquals("it-agent", channel.getUserAgent());
		assertSame(channel, channel.getSessionAttribute("channel"));
		assertNull(manager().getChannel("no-such-id"));
	}

	@Test
	public void subscriptions() throws Exception {
		Channel channel = open(browser(), "&subscriptions=news&subscriptions=sport");
		assertNull(channel.getSubscribedPages());
		channel.subscribe("a");
		channel.subscribe("a");
		channel.subscribe("sport");
		channel.subscribe("b");
		assertArrayEquals(new String[] { "a", "b" }, channel.getSubscribedPages());
		assertTrue(isSubscribedFor(channel, "sport") && isSubscribedFor(channel, "a"));
		assertFalse(isSubscribedFor(channel, "weather") || isSubscribedFor(channel, null));
		channel.unsubscribe("a");
		assertArrayEquals(new String[] { "b" }, channel.getSubscribedPages());
		channel.unsubscribeAll();
		assertEquals(0, channel.getSubscribedPages().length);
		assertTrue(isSubscribedFor(channel, "news"));

		global("subscriptions", new String[] { "weather" });
		try {
			assertTrue(isSubscribedFor(open(browser(), ""), "weather"));
			assertFalse(isSubscribedFor(open(browser(), "&subscriptions=news"), "weather"));
		} finally {
			global();
		}
	}

	@Test
	public void limits() throws Exception {
		HttpClient client = browser();
		Channel channel = open(client, "&queueSize=2&queuePushInterval=100&maxPushErrors=2");
		channel.sendHTMLEvent("1");
		for (int i = 0; i < 2; i++) {
			long start = System.currentTimeMillis();
			try {
				channel.sendHTMLEvent("2");
				fail("full queue took a script");
			} catch (ChannelException expected) {
				assertTrue(System.currentTimeMillis() - start >= 90);
			}
		}
		assertDestroyed(channel);
		assertNull(manager().getChannel(channelID(client)));

		client = browser();
		channel = open(client, "&invalidate=1&autoflush=true&heartbeatInterval=50");
		// no connection yet: the channel does not expire
		Thread.sleep(1100);
		channel.sendHTMLEvent("x");
		get(client, "");
		Thread.sleep(1100);
		try {
			channel.sendHTMLEvent("y");
			fail("expired channel took a script");
		} catch (ChannelException expected) {
		}
		assertNull(manager().getChannel(channelID(client)));
		assertDestroyed(channel);
	}

	@Test
	public void settingsAndLog() throws Exception {
		int heartbeat = global("encoding", "ISO-8859-1", "autoflush", "true",
			"mbs.webfw.channel.debug", "true", "mbs.webfw.channel.printOnConsole", Boolean.TRUE);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			HttpClient client = browser();
			assertTrue(get(client, "?frame=f").body().contains("= " + (heartbeat * 2) + ";"));
			assertTrue(get(browser(), "?frame=f&heartbeatInterval=300").body().contains("= 600;"));
			HttpResponse<String> stream = get(client, "");
			assertEquals("text/html;charset=iso-8859-1", stream.headers().firstValue("Content-Type").get().toLowerCase());
			// autoflush from the global settings ends the stream after one heartbeat
			assertTrue(stream.body().contains("_cbeat();"));
			assertTrue(printed.toString().contains("DEBUG [ChannelServlet]: creating new channel"));
		} finally {
			System.setOut(console);
			global("mbs.webfw.channel.debug", Boolean.FALSE, "mbs.webfw.channel.printOnConsole", Boolean.FALSE, "autoflush", "false");
		}
	}
}
