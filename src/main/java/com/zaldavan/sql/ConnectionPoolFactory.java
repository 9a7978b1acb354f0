/*
 * Creates connection pools on demand, one per name, and keeps them in the static poolList table
 * until closed. getConnectionPool reads the named configuration through ConfigurationManager,
 * instantiates the pool.class implementation through its Properties constructor, wraps it in a
 * ConnectionPoolProxy and stores three Boolean flags from the configuration on that proxy. The
 * package-level is* queries read those flags back by name, and closeConnectionPool removes a proxy
 * before closing the pool it wraps. A closed proxy reattaches lazily by asking the factory again
 * for the pool registered under its name.
 */
package com.zaldavan.sql;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.util.MessageManager;
import com.zaldavan.system.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * 该类将维护所有由它产生的ConnectionPool对象。 包括生成、销毁等操作。并且记录属性 列表，这些属性有：
 * <ul>
 * <li>是否是oracle thin连接。</li>
 * <li>是否使用了事务管理。</li>
 * <li>是否是oracle9i。</li>
 * </ul>
 * 
 */
public class ConnectionPoolFactory {

	/**
	 * 缺省的连接池实现类
	 */
    protected static final String DEFAULT_POOL_CLASS = "com.zaldavan.sql.pool.DefaultConnectionPool";

	/**
	 * 属性是否是oracle的thin连接
	 */
    private static final String ATTRIBUTE_ORACLE_THIN_DRIVER = "oracle.thin.driver";
 
	/**
	 * 属性是否是用了应用服务器提供的事务管理
	 */
    private static final String ATTRIBUTE_IS_TRANSACTION_SUPPORTED = "transaction.support";
  
	/**
	 * 属性是否是oracle9i
	 */
    private static final String ATTRIBUTE_IS_ORACLE_9I = "oracle.9i";
 
	/**
	 * 将产生的所有连接池加入到该表内，以备查找，调用。
	 */
    protected final static Hashtable poolList = new Hashtable ();

	/**
	 * 通过配置项来获得连接池，如果指定的连接池已经创建，则返回已创建的连接池，否则创建并返回。
	 * 
	 * @param poolName
	 *            配置项名称，必须非空。
	 * 
	 * @return 与配置项名称对应的连接池。
	 * 
	 * @exception IOException
	 * @exception SQLException
	 *                创建连接池时捕获的异常。
	 * @exception IllegalArgumentException
	 *                配置项为null时抛出的异常。
	 */
	public static synchronized ConnectionPool getConnectionPool(String poolName) throws IOException,
			SQLException {

		// The class-level lock makes lookup, build and store one step, so concurrent first
		// requests for a name create only one pool.
		if (poolName == null) { throw new IllegalArgumentException(MessageManager
				.getMessage("GeneralDB.Error.PoolNameNotProvided")); }
		Logger logger = Logger.getLogger (poolName+".gdb");
		Object obj = poolList.get(poolName);

		if (obj != null) {
			return (ConnectionPool) obj;
		}

		logger.info(MessageManager.getMessage("GeneralDB.Info.CreatingConnecionPool",
				new Object[] {poolName}));

		// poolList stays keyed by the requested name, so two names aliased to one file still get
		// separate pools.
		Properties properties = ConfigurationManager.getConfiguration(poolName);

		ConnectionPoolProxy pool = buildConnectionPool(poolName, properties);

		// Stored only after a successful build; a failure throws before this, leaves no entry, and
		// the next call tries again.
		poolList.put(poolName, pool);
		logger.info(MessageManager.getMessage("GeneralDB.Info.ConnecionPoolCreated",
				new Object[] {poolName}));
		return pool;
	}

	/**
	 * 根据连接池的属性进行初始化。建立的所有的属性配置都被设置在创建的ConnectionPoolProxy中。
	 * 
	 * @param properties
	 *            连接池的属性
	 * @param pool
	 *            指定的连接池
	 */
	private static void initConnectionPoolAttributes(Properties properties, ConnectionPoolProxy pool) {
		// Missing keys give thin and oracle9i false but transaction support true: only "false", in
		// any case, turns it off, while the other two need "true" in any case.
		Boolean thin = Boolean.valueOf(properties.getProperty(ATTRIBUTE_ORACLE_THIN_DRIVER));
		Boolean tran = new Boolean(!"false".equalsIgnoreCase(properties
				.getProperty(ATTRIBUTE_IS_TRANSACTION_SUPPORTED)));
		Boolean oracle9i = Boolean.valueOf(properties.getProperty(ATTRIBUTE_IS_ORACLE_9I));
		pool.setAttribute(ATTRIBUTE_ORACLE_THIN_DRIVER, thin);
		pool.setAttribute(ATTRIBUTE_IS_TRANSACTION_SUPPORTED, tran);
		pool.setAttribute(ATTRIBUTE_IS_ORACLE_9I, oracle9i);
	}

	/**
	 * 根据配置内容和连接池名创建连接池
	 * 
	 * @param poolName
	 *            连接池的名字
	 * @param properties
	 *            连接池的配置
	 * 
	 * @return 连接池实例
	 * 
	 * @exception IOException
	 *                构建对象发生错误
	 * @exception SQLException
	 *                创建连接池错误。
	 */
	private static ConnectionPoolProxy buildConnectionPool(String poolName, Properties properties)
			throws IOException, SQLException {
		String poolClassName = properties.getProperty("pool.class");
		if (poolClassName == null) poolClassName = DEFAULT_POOL_CLASS;
		IOException _ioe = new IOException(MessageManager.getMessage("GeneralDB.Error.WrongImplOfConnectionPool",
				new Object[] {poolClassName}));

		try {
			Class poolClass = Class.forName(poolClassName);
			// Requires a public constructor taking exactly Properties; without one
			// NoSuchMethodException maps to the prepared WrongImplOfConnectionPool error.
			Constructor cons = poolClass.getConstructor(Properties.class);

			if (cons == null) { throw _ioe; }

			// A class that does not implement ConnectionPool fails this cast and is reported as
			// InvalidImplOfConnPool instead.
			ConnectionPoolProxy pool = new ConnectionPoolProxy(poolName,
					(ConnectionPool) cons.newInstance(properties));
			// Flags are set before the proxy is returned and stored, so the is* queries see them
			// as soon as the pool is visible.
			initConnectionPoolAttributes(properties, pool);
			return pool;
		} catch (ClassNotFoundException _cnfe) {
			throw new IOException("ClassNotFoundException [" + _cnfe.getMessage() + "]");
		} catch (InstantiationException e) {
			throw _ioe;
		} catch (IllegalAccessException e) {
			throw _ioe;
		} catch (IllegalArgumentException e) {
			throw _ioe;
		} catch (NoSuchMethodException e) {
			throw _ioe;
		} catch (ClassCastException e) {
			throw new IOException(MessageManager.getMessage("GeneralDB.Error.InvalidImplOfConnPool",
					new Object[] {poolClassName}));
		} catch (InvocationTargetException _ite) {
			// Unwraps what the constructor itself threw: IOException, SQLException and runtime
			// exceptions pass through, and anything else becomes an IOException carrying its class
			// name and message.
			Throwable _t = _ite.getTargetException();

			if (_t instanceof IOException) throw (IOException) _t;
			if (_t instanceof SQLException) throw (SQLException) _t;
			if (_t instanceof RuntimeException) throw (RuntimeException) _t;
			throw new IOException(_t.getClass().getName() + "[" + _t.getMessage() + "]");
		}
	}

	/**
	 * 装载某个连接池的配置。
	 * 
	 * @param poolName
	 *            连接池的名字
	 * 
	 * @return 该连接池的配置对象
	 * 
	 * @exception IOException
	 *                出现了I/O异常
	 */
	private static Properties loadProperties(String poolName) throws IOException {
		// Unlike ConfigurationManager, a missing file is an error here; but every failure, that
		// one included, is caught below and replaced by one generic IOException.
		Properties properties = new Properties ();
        URL fileUrl = null;
		String confDir = Configuration.getProperty("conf.directory");

        try {
			if (confDir != null) {
				File file = new File (confDir + poolName + ".properties");
                if (file.exists()) fileUrl = file.toURL();
            }

            if (fileUrl == null) fileUrl = ConnectionPoolFactory.class.getResource('/' + poolName + ".properties");
			if (fileUrl == null)
					throw new IOException("property file. [" + poolName
							+ "] not found in config path or class path");
			InputStream is = fileUrl.openStream();
            properties.load(is);
            is.close();
            return properties;
        } catch (Throwable _t) {
			_t.printStackTrace();
			throw new IOException("Error occurs during loading property file. [" + poolName + "]");
        }
    }

	/**
	 * 获得系统默认的数据库连接池
	 * 
	 * @return 默认连接池。
	 * @exception IOException
	 * @exception SQLException
	 */
	public static ConnectionPool getConnectionPool() throws IOException, SQLException {
		return getConnectionPool("default");
    }

	/**
	 * 判断某个连接池是否使用了oracle的thin连接.
	 * 
	 * @param poolName
	 *            连接池名字
	 * 
	 * @return 如果是,返回true,否则false.
	 */
	static boolean isOracleThinConnectionPool(String poolName) {
		// Reads only registered pools, so before getConnectionPool builds one, or after it is
		// closed, each query returns false.
		Object obj = poolList.get(poolName);
		if (obj != null) {
			ConnectionPoolProxy pool = (ConnectionPoolProxy) obj;
			Boolean bool = (Boolean) pool.getAttribute(ATTRIBUTE_ORACLE_THIN_DRIVER);
			if (bool != null) { return bool.booleanValue(); }
		}
		return false;
	}

	/**
	 * 判断某个连接池是否是oracle9i.
	 * 
	 * @param poolName
	 *            连接池名字
	 * 
	 * @return 如果是,返回true,否则false.
	 */
	static boolean isOracle9iConnectionPool(String poolName) {
		Object obj = poolList.get(poolName);
		if (obj != null) {
			ConnectionPoolProxy pool = (ConnectionPoolProxy) obj;
			Boolean bool = (Boolean) pool.getAttribute(ATTRIBUTE_IS_ORACLE_9I);
			if (bool != null) { return bool.booleanValue(); }
		}
		return false;
	}

	/**
	 * 判断属性是否使用了应用服务器的事务控制
	 * 
	 * @param poolName
	 *            属性名字
	 * 
	 * @return 如果使用了应用服务器事务控制，返回true,否则false.
	 */
	static boolean isTransactionSupport(String poolName) {
		Object obj = poolList.get(poolName);
		if (obj != null) {
			ConnectionPoolProxy pool = (ConnectionPoolProxy) obj;
			Boolean bool = (Boolean) pool.getAttribute(ATTRIBUTE_IS_TRANSACTION_SUPPORTED);
			if (bool == null) return false;
			return bool.booleanValue();
		}
		return false;
	}

	/**
	 * Removal comes before closing, so a later request for this name builds a fresh pool rather
	 * than returning the closed one.
	 */
	public static synchronized void closeConnectionPool(String poolName) {
		if (poolName == null) return;
		ConnectionPoolProxy poolProxy = (ConnectionPoolProxy) poolList.remove(poolName);
		if (poolProxy == null) return;
		poolProxy.pool.close();
    }

	protected static class ConnectionPoolProxy implements ConnectionPool {
        ConnectionPool pool = null;
        String poolName;

		/**
		 * 该连接池的属性
		 */
		Map attributes = new HashMap();

		private ConnectionPoolProxy(String poolName, ConnectionPool pool) {
            this.pool = pool;
            this.poolName = poolName;
        }

		/**
		 * After close, pool is null and this proxy asks the factory for whatever is now registered
		 * under its name, which may build a new pool, then forwards to it. Failures other than
		 * SQLException, such as configuration IOExceptions, are logged and wrapped in
		 * SQLException.
		 */
		public Connection getConnection() throws SQLException {
			try {
                if (pool == null) {
					pool = ConnectionPoolFactory
							.getConnectionPool(poolName);
                }
                return pool.getConnection();
			} catch (SQLException _sqle) {
				throw _sqle;
            } catch (Throwable _t) {
				Logger.getLogger().error("When Proxy try to get Connection.");
				Logger.getLogger().error(_t);
				throw new SQLException("ConnectionPoolProxyError: " + _t);
            }
        }

		/**
		 * With no pool left to return it to, the connection is closed directly and any error is
		 * only logged.
		 */
		public void free(Connection conn) {
            if (pool != null) {
                pool.free(conn);
                return;
            }
            try {
                conn.close();
            } catch (Throwable _t) {
				Logger.getLogger().error(_t);
            }
        }

        /**
         * Holds the flags that initConnectionPoolAttributes writes during the build.
         */
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

		public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        public void close() {
			// Closes the pool registered under this name only while that is this proxy, then drops
			// this proxy's reference. A proxy closed before, which hands on to a newer one, leaves it
			// open.
			synchronized (ConnectionPoolFactory.class) {
				if (poolList.get(poolName) == this) ConnectionPoolFactory.closeConnectionPool(poolName);
			}
            // Dropping the reference makes the next getConnection reattach through the factory.
            pool = null;
        }

        /**
         * Shows the wrapped pool, or null once closed.
         */
        public String toString () {
            return String.valueOf (pool);
        }
    }
}
