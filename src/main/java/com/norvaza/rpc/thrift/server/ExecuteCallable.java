/*
 * Runs one remote request on the server. It looks up the Spring bean and method named in invoker,
 * parses the JSON param into the method's first parameter type, calls the method reflectively, and
 * converts the result into fastjson's JSON structure.
 */
package com.norvaza.rpc.thrift.server;

import com.alibaba.fastjson.JSON;
import com.norvaza.rpc.thrift.main.Application;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

public class ExecuteCallable implements Callable<Object> {

	private String invoker;
	private String param;

	public ExecuteCallable(String invoker, String param) {
		this.invoker = invoker;
		this.param = param;
	}

	// invoker has the form "beanName/methodName"
	@Override
	public Object call() throws Exception {
		// For example, "orderService/find" gives bean orderService and method find. Segments after
		// the second are ignored, and a string without "/" fails on paths[1].
		String[] paths = invoker.split("/");
		String beanName = paths[0];
		String methodName = paths[1];
		Object bean = Application.getBean(beanName);
		Method method = BeanUtils.findMethodWithMinimalParameters(bean.getClass(), methodName);
		// Only the first parameter is filled. The target method must declare at least one
		// parameter.
		Object paramObject = JSON.parseObject(param, method.getParameterTypes()[0]);
		Object returnValue = ReflectionUtils.invokeMethod(method, bean, new Object[] {paramObject});
		return JSON.toJSON(returnValue);
	}
}
