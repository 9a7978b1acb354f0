/*
 * Loads named Properties files and caches them in a static map by requested name, following one
 * level of aliasing, and keeps a separate registry of Dialect objects by configuration name.
 * getConfiguration consults the cache first, then loadProperties, which tries the configured
 * directory before the classpath root.
 */
package com.zaldavan.sql;

import com.zaldavan.sql.dialect.Dialect;
import com.zaldavan.system.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationManager {

	/**
	 * 用于保存所有配置。
	 */
	private static Map configurations = new HashMap();

	/**
	 * 用于维护方言。
	 */
	private static Map dialects = new HashMap();

	/**
	 * Alias order: a system property gdb.<name> wins; otherwise name.properties is loaded and, if
	 * its pool.name is non-empty, that file replaces it. Example: orders.properties with
	 * pool.name=main caches main.properties under orders. Only one alias level is followed.
	 */
	public static Properties getConfiguration(String name) throws IOException {
		if (configurations.containsKey(name))
			return (Properties) configurations.get(name);
		String aliasName = Configuration.getProperty("gdb." + name);
		if (aliasName != null) {
			Properties aliasConfig = loadProperties(aliasName);
			configurations.put(name, aliasConfig);
			return aliasConfig;
		}
		Properties config = loadProperties(name);
		aliasName = config.getProperty(ConnectionPool.PROPERTY_POOL_NAME);
		if (aliasName != null && !aliasName.equals("")) {
			Properties aliasConfig = loadProperties(aliasName);
			configurations.put(name, aliasConfig);
			return aliasConfig;
		}
		configurations.put(name, config);
		return config;
	}

	/**
	 * Drops every configuration loaded so far, so that the next request rereads its file.
	 */
	static void clearConfigurations() {
		configurations.clear();
	}

	/**
	 * conf.directory is prefixed without a separator, so it must end with one. When neither the
	 * file nor a classpath resource exists, an empty Properties is returned and the caller still
	 * caches it.
	 */
	private static Properties loadProperties(String name) throws IOException {
		Properties p = new Properties();
		URL url = null;
        String fileName = name + ".properties";
		String confDir = Configuration.getProperty("conf.directory");

		if (confDir != null) {
			File fp = new File(confDir + fileName);
            if (fp.exists()) {
                try {
                    url = fp.toURL();
                } catch (Throwable _t) {
					_t.printStackTrace();
                }
            } else {
				url = null;
			}
		}
		if (url == null) {
			url = ConfigurationManager.class.getResource('/' + fileName);
		}
		if (url != null) {
			InputStream in = url.openStream();
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	/**
	 * 根据配置项名称取得相应的数据库方言对象。
	 * 
	 * @param generalDBName
	 *            配置项名称
	 * @return 数据库方言对象，如果没有找到指定的名称，则返回null
	 */
	public static Dialect getDialect(String generalDBName) {
		return (Dialect) dialects.get(generalDBName);
	}

	/**
	 * 注册方言。
	 * 
	 * @param generalDBName
	 *            配置项名称
	 * @param dialect
	 *            数据库方言对象
	 */
	public static void registerDialect(String generalDBName, Dialect dialect) {
		dialects.put(generalDBName, dialect);
	}
}
