/*
 * Creates, checks and closes ThriftConnection objects for the RpcEngine pool. A connection counts
 * as valid only when it is open and answers a ping.
 */
package com.norvaza.rpc.thrift.client;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class ThriftConnectionFactory extends BasePoolableObjectFactory<ThriftConnection> {

	protected String host;

	protected int port;

	protected int timeout;

	private final int retryGetCount = 5;

	public ThriftConnectionFactory(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	public ThriftConnection makeObject() throws Exception {

		// Up to 5 guarded attempts are made. An attempt is skipped when the constructor throws or
		// the ping fails. After that, one last attempt runs unguarded, so its exception reaches
		// the pool's borrowObject.
		for (int i = 0; i < retryGetCount; i++) {
			ThriftConnection conn = null;
			try {
				conn = new ThriftConnection(host, port, timeout);
			}
			catch (Exception e) {
				continue;
			}
			if (validateObject(conn)) {
				return conn;
			}
			else {
				destroyObject(conn);
				continue;
			}
		}
		return new ThriftConnection(host, port, timeout);
	}

	@Override
	public boolean validateObject(ThriftConnection thriftConnection) {
		try {
			// The pool calls this only while connections are idle, because it is configured with
			// testWhileIdle on and the borrow and return tests off.
			if (thriftConnection == null || !thriftConnection.isOpen()) {
				return false;
			}
			else {
				try {
					thriftConnection.getClient().ping();
					return true;
				}
				catch (Exception e) {
				}

				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
	}

	@Override
	public void destroyObject(ThriftConnection thriftConn) throws Exception {
		thriftConn.close();
	}
}
