/*
 * Builds an upper-cased parameter map for one SQL call from a Hashtable or a Map, and adds the
 * bean's properties when the map holds a bean under Session.BEAN. Session creates one per call,
 * reads it while assembling and executing the SQL, prints it with paramList for its logs, then
 * clears it.
 */
package com.zaldavan.sql;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Wrapper for parameters of a SQL Statement
 */
public class ParameterList
{
	/**
	 * Keys are always upper case, so lookups through get must use upper-case names.
	 */
	Map params = new HashMap();

	/**
	 * Constructor
	 * @param list the parameters
	 */
	ParameterList(Hashtable list)
	{
		if (list == null)
			return;

		//get real parameters
		Enumeration enumer = list.keys();
		while (enumer.hasMoreElements())
		{
			String key = (String)enumer.nextElement();
			// Keys that differ only in case collapse into one entry, and which value wins depends
			// on the enumeration order.
			params.put(key.toUpperCase(), list.get(key));
		}

		//get Bean's attributes
		Object bean = params.get(Session.BEAN);
		if (bean != null)
		{
			Iterator it = BeanHelper.getBeanPropertyNames(bean);
			while (it.hasNext())
			{
				String propertyName = (String)it.next();
				String columnName = BeanHelper.toColumnName(propertyName);
				// Explicit parameters take precedence over bean properties, but a key that is
				// present with a null value is still filled from the bean.
				if (params.get(columnName) == null)
				{
					Object value = BeanHelper.getBeanProperty(bean, propertyName);
					params.put(columnName, value);
				}
			}
		}
	}

	/**
	 * Same steps as the Hashtable constructor, here for any Map whose keys are Strings.
	 */
	ParameterList(Map list)
	{
		if (list == null)
			return;

		//get real parameters
		Iterator enumer = list.keySet().iterator();
		while (enumer.hasNext())
		{
			String key = (String)enumer.next();
			params.put(key.toUpperCase(), list.get(key));
		}

		//get Bean's attributes
		Object bean = params.get(Session.BEAN);
		if (bean != null)
		{
			Iterator it = BeanHelper.getBeanPropertyNames(bean);
			while (it.hasNext())
			{
				String propertyName = (String)it.next();
				String columnName = BeanHelper.toColumnName(propertyName);
				if (params.get(columnName) == null)
				{
					Object value = BeanHelper.getBeanProperty(bean, propertyName);
					params.put(columnName, value);
				}
			}
		}
	}

	public void clear()
	{
		params.clear();
	}

	public Object get(Object key)
	{
		return params.get(key);
	}

	public boolean isEmpty()
	{
		return params.isEmpty();
	}

	public Iterator keys()
	{
		return params.keySet().iterator();
	}

	/**
	 * Print all parameters.
	 * @param p   -- ParameterList
	 */
	public static String paramList(ParameterList p)
	{
		if ((p == null) || p.isEmpty())
			return "EMPTY";
		StringBuffer buffer = new StringBuffer(512);
		Iterator e = p.keys();
		while (e.hasNext())
		{
			Object key = e.next();
			Object value = p.get(key);
			buffer.append("\t");
			buffer.append(key);
			buffer.append("=");
			if (value instanceof String)
			{
				buffer.append("'");
				String str = (String)value;
				// Strings of 20 or more characters are cut to their first 15 characters plus the
				// length, so a 25-character value prints as 'abcdefghijklmno...'[25]. Each entry
				// is tab-indented and ends with CRLF.
				if (str.length() < 20)
				{
					buffer.append(str);
					buffer.append("'");
				}
				else
				{
					buffer.append(str.substring(0, 15));
					buffer.append("...'");
					buffer.append("[" + str.length() + "]");
				}
			}
			else if (value instanceof java.lang.Number)
			{
				buffer.append(value);
			}
			else if (value instanceof Date)
			{
				buffer.append(new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss").format((Date)value));
			}
			else if (value instanceof byte[])
			{
				buffer.append("byte array [" + ((byte[])value).length + "]");
			}
			else
				buffer.append(value);
			buffer.append("\r\n");
		}
		return buffer.toString();
	}

}
