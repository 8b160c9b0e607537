package com.norvaza.rpc.thrift.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvaza.rpc.thrift.idl.RpcService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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

			Future<JSON> task = executorService.submit(new ExecuteCallable(invoker, param));
			return task.get(timeout, TimeUnit.MILLISECONDS).toJSONString();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			JSONObject exception = new JSONObject();
			exception.put("msg", e.getMessage());
			return exception.toJSONString();
		}
	}

	@Override
	public String callList(String invoker, String param) throws TException {
		try {
			
			logger.info(invoker + " " + param);
			
			Future<JSON> task = executorService.submit(new ExecuteCallable(invoker, param));
			task.get(timeout, TimeUnit.MILLISECONDS);
			return task.get().toJSONString();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			JSONObject exception = new JSONObject();
			exception.put("msg", e.getMessage());
			return exception.toJSONString();
		}
	}
	
	@Override
	public long ping()throws TException{
		return System.currentTimeMillis();
	}

	
}
