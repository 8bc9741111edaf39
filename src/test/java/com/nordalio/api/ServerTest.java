package com.nordalio.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerTest extends ReaderHarness {
	static class Regions {
		List<Map<String, Object>> regions;
	}

	final Object[] reply = new Object[2];

	void get(String path, Class<?> type) {
		reply[0] = reply[1] = null;
		UgiServer.getSingleton().apiGet(path, type, (result, code) -> { reply[0] = result; reply[1] = code; });
		waitFor(() -> reply[1] != null);
	}

	@Test
	public void talksToTheServer() {
		ugi = Ugi.createSingleton(context, null);
		final List<String> lines = new ArrayList<String>();
		ugi.setLoggingDestination(lines::add);
		UgiServer server = UgiServer.getSingleton();

		server.setDebugLevel(UgiServer.DebugLevels.Data);
		get("/firmware/regions?all=" + true, Regions.class);
		assertEquals(200, reply[1]);
		assertEquals(5, ((Regions) reply[0]).regions.size());
		assertEquals("FCC", ((Regions) reply[0]).regions.get(0).get("name"));
		assertTrue(lines.contains("GET: /firmware/regions?all=true"));
		assertTrue(lines.stream().anyMatch(s -> s.startsWith("   RETURN: {\"regions\":[")));
		get("/firmware/regions?all=false", Regions.class);
		assertEquals(4, ((Regions) reply[0]).regions.size());

		server.setDebugLevel(UgiServer.DebugLevels.Error);
		lines.clear();
		get("/firmware/info?channel=" + UgiServer.urlEncode("no such"), Regions.class);
		assertNull(reply[0]);
		assertEquals(404, reply[1]);
		assertEquals(List.of("   SERVER ERROR: 404"), lines);
		// A 200 reply that does not parse as the result class still completes.
		get("/firmware/regions?all=false", String.class);
		assertNull(reply[0]);
		assertEquals(200, reply[1]);

		server.setDebugLevel(UgiServer.DebugLevels.Verbose);
		lines.clear();
		server.apiPost("/firmware/deviceAutoConfig", Map.of("success", true), String.class,
				(result, code) -> { reply[0] = result; reply[1] = code; });
		waitFor(() -> "report 1 kept".equals(reply[0]));
		assertEquals(1, ReaderHarness.server.getAutoConfigReports().size());
		assertTrue(lines.contains("POST: /firmware/deviceAutoConfig"));
		assertTrue(lines.contains("   PARAMS: {\"success\":true}"));
		assertTrue(lines.stream().anyMatch(s -> s.startsWith("REQUEST: POST: http://127.0.0.1:")));

		server.setDebugLevel(UgiServer.DebugLevels.None);
		lines.clear();
		reply[1] = null;
		server.apiGeneric("/firmware/update/none.ugif", "GET", null, (data, code) -> { reply[0] = data; reply[1] = code; });
		waitFor(() -> reply[1] != null);
		assertNull(reply[0]);
		assertEquals(404, reply[1]);
		assertTrue(lines.isEmpty());
		assertEquals("a+b%26c", UgiServer.urlEncode("a b&c"));
	}
}
