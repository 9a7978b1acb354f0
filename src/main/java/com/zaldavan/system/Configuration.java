/*
 * Looks each name up in System.getProperty on every call, so later System.setProperty values are
 * seen; unset names give null.
 */
package com.zaldavan.system;

/**
 * 系统配置：conf.directory、sql.directory、gdb.&lt;name&gt;别名、idFactory.multiVM等，
 * 取自JVM的系统属性（-Dname=value）。
 */
public class Configuration {
	public static String getProperty(String name) {
		return System.getProperty(name);
	}
}
