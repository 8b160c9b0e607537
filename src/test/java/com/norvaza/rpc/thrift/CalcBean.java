/*
 * Methods that the server invokes for the tests under paths such as calc/add: add returns a
 * one-entry map, range builds a list, label may return null and fail always throws.
 */
package com.norvaza.rpc.thrift;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Service bean that the tests call through the server, declared in spring/calc.xml.
 */
public class CalcBean {

	public Map<String, Integer> add(Map<String, Integer> param) {
		// Both keys must be present, since a missing one unboxes null and throws
		// NullPointerException; {a:2,b:3} gives {sum:5}.
		return Collections.singletonMap("sum", param.get("a") + param.get("b"));
	}

	public List<Integer> range(Integer count) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < count; i++)
			list.add(i);
		return list;
	}

	public String label(Integer n) {
		// Zero and negative values give null, which the test expects to arrive as null.
		return n > 0 ? "#" + n : null;
	}

	public Object fail(Map<String, Integer> param) {
		throw new IllegalStateException("bad input");
	}
}
