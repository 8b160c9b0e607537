/*
 * Serves RpcService on the server. Each call logs its request, runs an ExecuteCallable on a fixed
 * pool of 512 threads, waits at most 60 s, and returns the result as a JSON string. Any failure,
 * including the timeout, is logged and rethrown as a TApplicationException with INTERNAL_ERROR and
 * the original message.
 */
package com.norvaza.rpc.thrift.server;

import com.alibaba.fastjson.JSON;
import com.norvaza.rpc.thrift.idl.RpcService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcServiceImpl implements RpcService.Iface {

	private ExecutorService executorService;
	private int timeout;
	private Logger logger = LoggerFactory.getLogger(getClass());

	public RpcServiceImpl() {
		executorService = Executors.newFixedThreadPool(512);
		timeout = 1000 * 60;
	}

	@Override
	public String callObject(String invoker, String param) throws TException {
		try {
			
			logger.info(invoker + " " + param);

			Future<Object> task = executorService.submit(new ExecuteCallable(invoker, param));
			// The value returned by ExecuteCallable is already a fastjson structure. Here it is
			// serialized to the string the client parses.
			return JSON.toJSONString(task.get(timeout, TimeUnit.MILLISECONDS));
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
		}
	}

	@Override
	public String callList(String invoker, String param) throws TException {
		try {
			
			logger.info(invoker + " " + param);
			
			Future<Object> task = executorService.submit(new ExecuteCallable(invoker, param));
			// The first get limits the wait to 60 s. The second get returns the result that is
			// already complete.
			task.get(timeout, TimeUnit.MILLISECONDS);
			return JSON.toJSONString(task.get());
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
		}
	}
	
	@Override
	public long ping()throws TException{
		// The client pings this method to test a connection in validateObject and catchBlock. Only
		// whether the call succeeds matters, not the time it returns.
		return System.currentTimeMillis();
	}

	
}
