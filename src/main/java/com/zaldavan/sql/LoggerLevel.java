/*
 * Holds the four integer log-level codes that GeneralDB maps from "log.level" and accepts in
 * setLogLevel.
 */
package com.zaldavan.sql;

/**
 * Logger的级别类
 *
 *
 * DEBUG记录调试信息；<br>
 * EXCEPTION记录异常，执行异常输出；<br>
 * SQL记录SQL语句；<br>
 * ALL记录SQL，EXCEPTION，DEBUG等所有的信息<br>
 */
public class LoggerLevel {

	/**
	 * The codes must stay distinct, because setLogLevel silently ignores any number other than
	 * these four.
	 */
	public static final int LOG_DEBUG = 2;
	public static final int LOG_EXCEPTION = 3;
	public static final int LOG_SQL = 1;
	public static final int LOG_ALL = 4;

}
