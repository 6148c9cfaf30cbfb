/*
 * Checks the defaults of a fresh Settings, and the text format of mark/key = value lines that from
 * reads and to writes. It also checks address lists, and the pool sizes that the executor factory
 * takes from the shared Settings instance. ObjectConvert is tested on its own: numbers are written
 * without exponents, and values are converted by class or by type name.
 */
package cn.com.torlario.fox.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.torlario.fox.server.thread.FXExecutorFactory;
import cn.com.torlario.fox.server.utils.ObjectConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Settings, its conversions and the values the server reads from it.
 */
class SettingsTest {

	@Test
	void defaults() {
		Settings settings = new Settings();
		assertEquals(9100, settings.getPort());
		assertEquals(60000, settings.getAutoDisconnectTimeout());
		assertEquals(300, settings.getPingTimeout());
		assertEquals("none", settings.getSecurityPolicy());
		assertEquals(50, settings.getCorePoolSize());
		assertEquals(100, settings.getMaxPoolSize());
		assertEquals(30, settings.getKeepAliveTime());
		assertEquals(100, settings.getQueueSize());
		assertTrue(settings.getClusterAddress().isEmpty());
		assertFalse(settings.getHost().isEmpty());
	}

	@Test
	void fromReadsMarkKeyValueLinesAndToWritesThemBack() throws Exception {
		Settings settings = new Settings();
		// Comment lines, blank lines, a key without a mark ("no-mark") and a line without "=" are
		// skipped; spaces around "=" are allowed.
		String text = "# comment\n\nserver/port = 9200\nserver/pingTimeout=abc\nno-mark=1\nnoequals\napp/debug=true\napp/ratio=0.5\n";
		settings.from(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		assertEquals(9200, settings.getPort());
		assertEquals(300, settings.getPingTimeout()); // not a number: the default
		// Typed getters parse the stored text, and a missing key gives the default passed in, here
		// 7.
		assertTrue(settings.getBoolean("app", "debug", false));
		assertEquals(0.5, settings.getDouble("app", "ratio", 0));
		assertEquals(7L, settings.getLong("app", "missing", 7L));
		assertTrue(settings.containsKey("app", "debug"));
		assertFalse(settings.containsKey("no-mark"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// to writes the same format, so reading its output into a new Settings restores the port
		// and the ratio, here read back as a float.
		settings.to(out);
		Settings copy = new Settings();
		copy.from(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(9200, copy.getPort());
		assertEquals(0.5f, copy.getFloat("app", "ratio", 0));
	}

	@Test
	void addressListsComeBackAsSet() {
		Settings settings = new Settings();
		settings.setClusterAddress(List.of("127.0.0.1:9201", "127.0.0.1:9202"));
		settings.setProxyAddress(List.of("127.0.0.1:9300"));
		assertEquals(List.of("127.0.0.1:9201", "127.0.0.1:9202"), settings.getClusterAddress());
		assertEquals(List.of("127.0.0.1:9300"), settings.getProxyAddress());
	}

	@Test
	void poolSizesSetBeforeStartShapeTheExecutor() {
		// Uses the shared instance, because the factory reads the sizes from Settings when it
		// builds a pool.
		Settings settings = Settings.getInstance();
		settings.setCorePoolSize(3);
		settings.setMaxPoolSize(7);
		settings.setKeepAliveTime(11);
		settings.setQueueSize(0);
		// The cast holds because the factory returns a ThreadPoolExecutor; keep-alive is checked
		// in seconds.
		ThreadPoolExecutor executor = (ThreadPoolExecutor) FXExecutorFactory.newCachedThreadPool();
		assertEquals(3, executor.getCorePoolSize());
		assertEquals(7, executor.getMaximumPoolSize());
		assertEquals(11, executor.getKeepAliveTime(TimeUnit.SECONDS));
		assertEquals(0, executor.getQueue().remainingCapacity()); // queue size 0: a hand-off queue
		executor.shutdown();
	}

	@Test
	void objectConvert() throws Exception {
		assertEquals(Integer.valueOf(42), ObjectConvert.convert("42", Integer.class));
		// Doubles are written in plain decimal: 1.5E10 becomes 15000000000 and 1.5E-5 becomes
		// 0.000015.
		assertEquals("15000000000", ObjectConvert.object2Str(1.5E10));
		assertEquals("0.000015", ObjectConvert.object2Str(1.5E-5));
		assertEquals("-0.000015", ObjectConvert.object2Str(-1.5E-5));
		Settings settings = new Settings();
		settings.put("app", "small", -1.5E-5);
		// A small negative double stored with put reads back as the same value in float form.
		assertEquals(-1.5E-5f, settings.getFloat("app", "small", 0));
		assertEquals("12345678.9", ObjectConvert.object2Str(1.23456789E7));
		// str2Object maps the type name "long" to a Long, and returns the text unchanged for a
		// name it does not handle.
		assertEquals(Long.valueOf(5), ObjectConvert.str2Object("5", "long"));
		assertEquals("x", ObjectConvert.str2Object("x", "other"));
		// Bracketed, comma-separated text converts to an object array, and a List converts to a
		// primitive array.
		assertArrayEquals(new Integer[] { 1, 2 }, (Integer[]) ObjectConvert.str2Object("[1,2]", Integer[].class));
		assertArrayEquals(new int[] { 1, 2 }, ObjectConvert.convert(List.of(1, 2), int[].class));
	}
}
