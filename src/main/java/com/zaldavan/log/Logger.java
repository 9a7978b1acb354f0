/*
 * Thin wrapper that forwards each call to the java.util.logging logger of the same name, mapping
 * the five level methods onto JUL levels through one private log method.
 */
package com.zaldavan.log;

import java.util.logging.Level;

/**
 * 日志记录器，把每条日志交给同名的java.util.logging.Logger。<br>
 * debug对应FINE，info对应INFO，warn对应WARNING，error和fatal对应SEVERE；
 * 参数是Throwable时连同堆栈一起记录。
 */
public class Logger {
	private java.util.logging.Logger logger;

	private Logger(String name) {
		// JUL keeps one logger per name, so separate wrappers for the same name share its level
		// and handlers.
		logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(Class cls) {
		return new Logger(cls.getName());
	}

	/**
	 * The root logger of java.util.logging.
	 */
	public static Logger getLogger() {
		return new Logger("");
	}

	public void debug(Object message) {
		log(Level.FINE, message);
	}

	public void info(Object message) {
		log(Level.INFO, message);
	}

	public void warn(Object message) {
		log(Level.WARNING, message);
	}

	public void error(Object message) {
		log(Level.SEVERE, message);
	}

	public void fatal(Object message) {
		log(Level.SEVERE, message);
	}

	private void log(Level level, Object message) {
		// Any other object, null included, is logged as its String.valueOf text.
		if (message instanceof Throwable)
			logger.log(level, message.toString(), (Throwable) message);
		else
			logger.log(level, String.valueOf(message));
	}
}
