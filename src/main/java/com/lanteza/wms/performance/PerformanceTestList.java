package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The performance tests of the config file by name, in file order.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	/**
	 * A repeated name replaces the earlier test but keeps that test's original position.
	 */
	private static final long serialVersionUID = 1L;
}
