/*
 * Sends a request to a remote Thrift RpcService over pooled connections and turns the JSON reply
 * into a typed object, a JSONObject, a typed list or a JSONArray. Each of the four call methods
 * follows the same path: it borrows a connection, serializes the parameter with fastjson, calls
 * the remote callObject method, resets the broken counter, then parses the reply. On failure,
 * catchBlock pings the same connection; if that ping fails, the connection is invalidated, and a
 * third broken connection in a row empties the pool's idle connections. The broken counter is an
 * AtomicInteger shared by every thread that uses this engine.
 */
package com.norvaza.rpc.thrift.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.springframework.util.StringUtils;

public class RpcEngine {

	public GenericObjectPool<ThriftConnection> pool;
	private String host;
	private int port;
	/**
	 * Counts broken connections since the last successful call; callSuccess sets it back to zero.
	 */
	private AtomicInteger brokenCount = new AtomicInteger();

	public RpcEngine(String host, Integer port) {
		this.host = host;
		this.port = port;

		// Every pooled connection uses a 10000 ms socket timeout.
		ThriftConnectionFactory factory = new ThriftConnectionFactory(host, port, 10000);
		GenericObjectPool<ThriftConnection> genericObjectPool = new GenericObjectPool<ThriftConnection>(factory);

		// At most 512 connections are out at once, and a borrow waits up to 5000 ms for one. Every
		// 30 s the evictor pings idle connections. It drops those idle for 10 minutes, or for 1
		// minute while more than 5 are idle.
		genericObjectPool.setMaxActive(512);
		genericObjectPool.setMaxIdle(20);
		genericObjectPool.setMinIdle(5);
		genericObjectPool.setMaxWait(5000);
		genericObjectPool.setMinEvictableIdleTimeMillis(1000 * 60 * 10);
		genericObjectPool.setTimeBetweenEvictionRunsMillis(1000 * 30);
		genericObjectPool.setSoftMinEvictableIdleTimeMillis(1000 * 60);
		genericObjectPool.setTestOnReturn(false);
		genericObjectPool.setTestOnBorrow(false);
		genericObjectPool.setTestWhileIdle(true);

		pool = genericObjectPool;

	}

	/**
	 * 调用接口，返回对象
	 */
	public <T> T callObject(String invoker, Object param, Class<T> elementType) {
		ThriftConnection con = null;
		try {
			con = pool.borrowObject();
			String returnMsg = con.getClient().callObject(invoker, JSON.toJSONString(param));
			callSuccess();
			// A null or empty reply gives null instead of a parse error.
			if (StringUtils.isEmpty(returnMsg))
				return null;
			return JSON.parseObject(returnMsg, elementType);
		}
		catch (Exception e) {
			// This runs before the rethrow, so a dead connection is invalidated, which closes it,
			// before the finally block sees it.
			catchBlock(e, con);
			throw new RuntimeException(e);
		}
		finally {
			// A connection that catchBlock invalidated is closed, so isOpen is false and it is not
			// handed back a second time.
			if (con != null && con.isOpen()) {
				try {
					pool.returnObject(con);
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 调用接口，返回JSONObject对象
	 */
	public JSONObject callObject(String invoker, Object param) {
		ThriftConnection con = null;
		try {
			con = pool.borrowObject();
			String returnMsg = con.getClient().callObject(invoker, JSON.toJSONString(param));
			callSuccess();
			if (StringUtils.isEmpty(returnMsg))
				return null;
			return JSON.parseObject(returnMsg);
		}
		catch (Exception e) {
			catchBlock(e, con);
			throw new RuntimeException(e);
		}
		finally {
			if (con != null && con.isOpen()) {
				try {
					pool.returnObject(con);
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 调用接口，返回List<T>对象
	 */
	public <T> List<T> callList(String invoker, Object param, Class<T> elementType) {
		ThriftConnection con = null;
		try {
			con = pool.borrowObject();
			String returnMsg = con.getClient().callObject(invoker, JSON.toJSONString(param));
			callSuccess();
			if (StringUtils.isEmpty(returnMsg))
				return null;
			return JSON.parseArray(returnMsg, elementType);
		}
		catch (Exception e) {
			catchBlock(e, con);
			throw new RuntimeException(e);
		}
		finally {
			if (con != null && con.isOpen()) {
				try {
					pool.returnObject(con);
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 调用接口，返回JSONArray对象
	 */
	public JSONArray callList(String invoker, Object param) {
		ThriftConnection con = null;
		try {
			con = pool.borrowObject();
			String returnMsg = con.getClient().callObject(invoker, JSON.toJSONString(param));
			callSuccess();
			if (StringUtils.isEmpty(returnMsg))
				return null;
			return JSON.parseArray(returnMsg);
		}
		catch (Exception e) {
			catchBlock(e, con);
			throw new RuntimeException(e);
		}
		finally {
			if (con != null && con.isOpen()) {
				try {
					pool.returnObject(con);
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 请求失败
	 */
	public void catchBlock(Exception e, ThriftConnection con) {
		// Pinging separates a broken connection from a failure inside the remote method. When the
		// ping succeeds, the connection stays usable and is returned to the pool.
		boolean isBroken = false;
		try {
			con.getClient().ping();
		}
		catch (Exception exp) {
			isBroken = true;
		}
		if (!isBroken)
			return;
		try {
			pool.invalidateObject(con);
			// after 3 consecutive broken connections, drain the idle connections
			if (brokenCount.incrementAndGet() == 3) {
				// This borrows and invalidates up to getMaxIdle() connections, 20 here. When no
				// idle one is left, a borrow may build a new one through the factory, and that one
				// is invalidated too.
				for (int i = 0; i < pool.getMaxIdle(); i++) {
					try {
						ThriftConnection brokenConnection = pool.borrowObject();
						if (brokenConnection != null)
							pool.invalidateObject(brokenConnection);
					}
					catch (Exception exp) {

					}
				}
				// Resetting here means the next drain needs three more broken connections in a
				// row.
				callSuccess();
			}

		}
		catch (Exception error) {

		}
	}

	/**
	 * 请求成功之后，重置broken计数
	 */
	public void callSuccess() {
		brokenCount.set(0);
	}

}
