/*
 * Single shared instance that only delegates to Logger's static factories, so asking it or Logger
 * directly gives the same result.
 */
package com.zaldavan.log;

/**
 * 日志管理器，按名称提供Logger。
 */
public class LoggerManager {
	private static LoggerManager instance = new LoggerManager();

	public static LoggerManager getInstance() {
		return instance;
	}

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	public Logger getLogger() {
		return Logger.getLogger();
	}
}
