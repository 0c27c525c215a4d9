package com.velmerex.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmerex.versionupdate.download.Http;

import java.net.ServerSocket;

import org.junit.Test;

public class HttpTest extends ServerTestCase {

	private String base() {
		return "http://127.0.0.1:" + server.getPort();
	}

	@Test
	public void postReturnsBodyOrThrowsStatus() throws Exception {
		publish("apk".getBytes());
		String body = Http.post(base() + "/appupdate/app", "{\"package\":\"" + PACKAGE + "\",\"vercode\":1}");
		assertTrue(body, body.startsWith("{\"result\":true"));
		assertEquals(400, codeOf(() -> Http.post(base() + "/appupdate/app", "not json")));
	}

	@Test
	public void getReturnsBodyOrThrowsStatus() throws Exception {
		publish("apk bytes".getBytes());
		assertEquals("apk bytes", Http.get(null, null, base() + "/files/app.apk"));
		assertEquals(404, codeOf(() -> Http.get(null, null, base() + "/files/missing.apk")));
	}

	@Test
	public void ioFailureIs101() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals(UpdateException.ERROR_NETWORK_TRANSMISSION, codeOf(() -> Http.post("http://127.0.0.1:" + closed + "/appupdate/app", "{}")));
	}
}
