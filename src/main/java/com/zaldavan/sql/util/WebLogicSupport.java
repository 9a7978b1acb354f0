/*
 * Sets flag once, at class load, to true only when the WebLogic pool connection class can be
 * loaded by name.
 */
package com.zaldavan.sql.util;

/**
 * WebLogic Support<br>
 * <br>
 *
 */
public class WebLogicSupport {
	public static boolean flag = false;
	static {
		try {
			Class.forName("weblogic.jdbc.wrapper.PoolConnection");
			flag = true;
		}catch(Throwable t) {
			//该类不存在
			System.out.println("Can't found WebLogic Class. WebLogicSupport is false.");
		}
	}
}
