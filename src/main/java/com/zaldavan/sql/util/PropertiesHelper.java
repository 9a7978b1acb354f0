package com.zaldavan.sql.util;

import java.util.Properties;

/**
 * Properties的辅助方法
 */
public class PropertiesHelper {

	/**
	 * A missing or non-integer value gives defaultValue.
	 */
	public static int getInt(Properties p, String name, int defaultValue) {
		try {
			return Integer.parseInt(p.getProperty(name).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
