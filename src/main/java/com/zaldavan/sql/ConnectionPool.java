package com.zaldavan.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 用于对连接池的的访问。应用程序可以从一个ConnectionPool对象中得到Connection对象。
 * 
 * 该接口还定义了一些常用的属性名，这些属性名用于配置连接，包括连接驱动，连接地址，用户名，连接池名等等。
 */
public interface ConnectionPool {

	/**
	 * 定义连接池名称属性，在连接池的配置文件中可以指定此属性。
	 */
	public static final String PROPERTY_POOL_NAME = "pool.name";

	/**
	 * 定义访问模式属性，其名称="gdb.mode"
	 */
	public static final String PROPERTY_ACCESS_MODE = "gdb.mode";

	/**
	 * 定义连接配置用户密码属性，其名称＝"db.password"
	 */
	public static final String PROPERTY_PASSWORD = "db.password";
	
	/**
	 * 定义连接配置用户名属性，其名称=“db.username”
	 */
	public static final String PROPERTY_USERNAME = "db.username";
	
	/**
	 * 连接数据库的URL地址属性，其名称="db.url"
	 */
	public static final String PROPERTY_CONNECTION_URL = "db.url";
	
	/**
	 * 连接的数据库的驱动器名属性，其名称 = "db.driver"
	 */
	public static final String PROPERTY_DRIVER_NAME = "db.driver";
	
	/**
	 * 连接的数据库的数据库的隔离级别，其名称 = "db.isolation"
	 */
	public static final String PROPERTY_ISOLATION = "db.isolation";
	
	/**
	 * 获得指定配置的数据库连接对象。
	 * 
	 * 连接池通过Java反射（Reflection）的方式产生：在配置文件中指定连接池的实现类，所有实现类都应该接受一个
	 * Properties参数的构造方法。然后通过ConnectionPoolFactory.getConnectionPool()来调用实现类对连接池进行初始化。
	 * 
	 * 连接池实现要求：
	 * <li>这些实现类可能会访问系统属性信息，但不应该调用System.exit();程序中断是应用系统的权利。同样，实现系统
	 *                         中不应该有名为main的函数。</li>
	 * 
	 * @return 数据库的连接对象。
	 * @exception SQLException
	 *                访问数据库错误，或连接失败。
	 */
	Connection getConnection() throws SQLException;

	/**
	 * 释放连接对象，如果该连接对象是脏的或者关闭连接池时，将释放连接。
	 * 
	 * @param conn
	 *            待释放的连接
	 */
	void free(Connection conn);

	/**
	 * 关闭连接池的所有连接，并清楚该连接池。连接池被关闭后，不能再使用。 连接池在初始化时应该注册几个关闭事件处理函数，比如关闭连接池功能可以注册到JVM
	 * shutdown hook或者TimerTasks上。
	 */
	void close();
}
