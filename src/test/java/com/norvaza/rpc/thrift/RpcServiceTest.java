/*
 * Starts the server once in a background thread and waits until port 9991 accepts connections,
 * then builds one RpcEngine that the tests share. The tests cover typed and JSON results,
 * exception propagation, the raw Thrift client, pool recovery after a closed connection, and
 * validation against a silent socket.
 */
package com.norvaza.rpc.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.norvaza.rpc.thrift.client.RpcEngine;
import com.norvaza.rpc.thrift.client.ThriftConnection;
import com.norvaza.rpc.thrift.client.ThriftConnectionFactory;
import com.norvaza.rpc.thrift.main.Application;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class RpcServiceTest {

	public static class Sum {
		public int sum;
	}

	private static final Map<String, Integer> TWO_AND_THREE = JSON.parseObject("{\"a\":2,\"b\":3}", Map.class);
	private static RpcEngine engine;

	@BeforeClass
	public static void startServer() throws Exception {
		Thread server = new Thread(() -> Application.main(new String[0]));
		// As a daemon, the server thread does not keep the JVM alive after the tests end.
		server.setDaemon(true);
		server.start();
		// Retries every 100 ms; the 101st failed connect rethrows, after about ten seconds of
		// waiting.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("localhost", 9991)) {
				break;
			}
			catch (IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
		engine = new RpcEngine("localhost", 9991);
	}

	@Test
	public void objectCall() {
		// The reply {"sum":5} is mapped onto Sum here and read as a JSON object on the next line.
		assertEquals(5, engine.callObject("calc/add", TWO_AND_THREE, Sum.class).sum);
		assertEquals(5, engine.callObject("calc/add", TWO_AND_THREE).getIntValue("sum"));
		assertEquals("#7", engine.callObject("calc/label", 7, String.class));
		assertNull(engine.callObject("calc/label", 0, String.class));
	}

	@Test
	public void listCall() {
		assertEquals(Arrays.asList(0, 1, 2), engine.callList("calc/range", 3, Integer.class));
		assertEquals("[0,1,2,3]", engine.callList("calc/range", 4).toJSONString());
	}

	@Test
	public void failedCallThrowsMessage() {
		// The bean's exception arrives as the cause of a RuntimeException, its message being the
		// class name plus "bad input".
		assertEquals("java.lang.IllegalStateException: bad input", assertThrows(RuntimeException.class,
				() -> engine.callObject("calc/fail", TWO_AND_THREE, Sum.class)).getCause().getMessage());
		assertTrue(assertThrows(RuntimeException.class, () -> engine.callList("nobody/add", TWO_AND_THREE))
				.getMessage().contains("No bean named 'nobody'"));
	}

	@Test
	public void plainThriftCaller() throws Exception {
		ThriftConnection connection = new ThriftConnection("localhost", 9991, 10000);
		long before = System.currentTimeMillis();
		// The raw client takes the argument as JSON text and returns JSON text.
		assertEquals("[0,1]", connection.getClient().callList("calc/range", "2"));
		assertTrue(connection.getClient().ping() >= before);
		connection.close();
	}

	@Test
	public void poolDropsDeadConnection() throws Exception {
		RpcEngine fresh = new RpcEngine("localhost", 9991);
		// A closed connection is put back into the pool; the first call is expected to fail on it,
		// and the second to succeed.
		ThriftConnection dead = fresh.pool.borrowObject();
		dead.close();
		fresh.pool.returnObject(dead);
		assertThrows(RuntimeException.class, () -> fresh.callObject("calc/add", TWO_AND_THREE));
		assertEquals(5, fresh.callObject("calc/add", TWO_AND_THREE).getIntValue("sum"));
	}

	@Test(timeout = 5000)
	public void stalledServerTimesOut() throws Exception {
		// Port 0 picks a free port, and since accept is never called, nothing ever replies, so
		// validation must give up within the 5000 ms test limit.
		try (ServerSocket stalled = new ServerSocket(0)) {
			ThriftConnectionFactory factory = new ThriftConnectionFactory("localhost", stalled.getLocalPort(), 200);
			assertFalse(factory.validateObject(factory.makeObject()));
		}
	}
}
