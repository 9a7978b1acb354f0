/*
 * Hands out increasing ids for each name and keeps the last value of each name in table
 * OBJECT_ID_FACTORY. The static block sets up logging, the "util" database and its named SQL, and
 * chooses the mode. Unless idFactory.multiVM is "true" in any letter case, ids come from an
 * in-memory Hashtable that is seeded from the table and written back on every call. Otherwise each
 * call reads and increments the row through an updatable result set and commits. The public entry
 * points are static synchronized, so calls within one VM run one at a time.
 */
package com.zaldavan.sql.util;

import com.zaldavan.log.Logger;
import com.zaldavan.log.LoggerManager;
import com.zaldavan.sql.GeneralDB;
import com.zaldavan.sql.SqlResult;
import com.zaldavan.system.Configuration;

import java.util.Hashtable;

/**
 * <p>Description: 为需要生成唯一流水号的对象提供支持。
 * <br>按 id的名字来生成统一范围内的 id。
 * <br>配置 idFactory.multiVM=true 时通过数据库行锁生成 id，否则在单一 VM中缓存生成。</p>
 *
 */

public class ObjectIdFactory{

	private static Hashtable buffer = new Hashtable();

	private static GeneralDB gdb = null;

	private static Logger log = null;

	private static boolean singleVM = true;

	static {

		try {
			log = LoggerManager.getInstance().getLogger("idf.log");

			gdb = GeneralDB.getGDB("util");
			gdb.loadParamSql("com/zaldavan/sql/util/SQL_ObjectIdFactory.xml");

			singleVM = !Boolean.valueOf(Configuration.getProperty("idFactory.multiVM")).booleanValue();
		}catch (Throwable t) {
			// Errors here are only logged, and only if the logger was already created. gdb may
			// then stay null, and singleVM keeps its default of true.
			if (log != null) log(t);
		}
	}

	/**
	 * 如果想用整个系统唯一的 id,就使用这个方法
	 * @param name string, 起一个唯一的流水名称
	 * @return long, id 与前一个(<b>同该流水号</b>)刚发出去的 id不重复
	 */
	public synchronized static long getObjectId(String name){
		return getObjectId(name, 0L);
	}

	/**
	 * @param name string, 起一个唯一的流水名称
	 * @param defaultValue long, 初始值
	 * @return long, id 与前一个(<b>同该流水号</b>)刚发出去的 id不重复
	 */
	public static synchronized long getObjectId(String name, long defaultValue) {
        if( singleVM )
			return singleGetObjectId(name, defaultValue);
        return rowLockedGetObjectId(name, defaultValue);
    }

	/**
	 * 通过数据库行锁的方法更新 objectid.
	 */
	private static synchronized long rowLockedGetObjectId(String name, long defaultValue) {

        java.sql.Connection conn = null;
		try{
			conn = gdb.getDBConnection();
		}
		catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException("Can't get Connection from gdb [util]!, " + t);
		}

		if(conn == null)
			throw new NullPointerException("Can't get Connection from gdb [util]!");

		java.sql.PreparedStatement stat = null;
		java.sql.ResultSet rset = null;

		try{
			stat = conn.prepareStatement("SELECT ID, ID_NAME FROM OBJECT_ID_FACTORY WHERE ID_NAME = ?",
				java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
				java.sql.ResultSet.CONCUR_UPDATABLE);
			stat.setString(1, name);
			rset = stat.executeQuery();
			if( ! rset.next() )
				throw new RuntimeException("Object Name [" + name + "] Not Found, in OBJECT_ID_FACTORY. "
					+ "Because idFactory.multiVM=true, "
					+ "you must insert the record before invoke this method.");
			// Example: a stored ID of 41 is read, written back as 42, and 42 is returned. The
			// passed defaultValue plays no part in this mode.
			defaultValue = rset.getLong(1);
			defaultValue++;

			rset.updateLong(1, defaultValue);
			rset.updateRow();
			conn.commit();
		}catch(Throwable t) {
			// Errors are logged and reach the caller, so no id is handed out twice.
			t.printStackTrace();
			log.error("When update Object id: ");
			log.error(t);
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString(), t);
		}
		finally {

			try{
				if( rset != null) rset.close();
			}catch(Throwable t) {
			}
			try{
				if( stat != null) stat.close();
			}catch(Throwable t) {
			}

			// This cleanup runs on both success and failure, and close errors are swallowed, so
			// the connection is still released.
			gdb.releaseDBConnection(conn);
		}

		return defaultValue;
	}

	/**
	 * <h3><font color="red">warnning: 适合于单一 VM</font></h3>
	 *
	 *
     */
    private static synchronized long singleGetObjectId(String name, long defaultValue) {
		Long id = (Long)(buffer.get(name));
		if (id == null) {
			id = new Long(defaultValue);

			try{
				SqlResult result = getNewObjectId(name);
				// null means the lookup failed, and numbering must not start over then
				if (result == null)
					throw new RuntimeException("Can't read Object Name [" + name + "] from OBJECT_ID_FACTORY");
				// When the row exists, its ID is taken as the current value. Otherwise a row is
				// inserted with defaultValue and numbering starts right after it.
				if (result.getRowCount() > 0){
					id = new Long( ((Number)result.getField(0,0)).longValue());
				}else
					newTable(name, defaultValue);
			}catch(Throwable t){
				log.error(t);
				throw t;
			}
		}

		long lid = id.longValue();
		lid ++;

		// Example with no row and default 0: the row is inserted with 0, this call returns 1 and
		// writes 1, and the next call hits the cache and returns 2 without reading the table. A
		// failed write here is only logged.
		updateObjectId(name, lid);
		id = new Long(lid);

		buffer.put(name, id);

		return lid;
	}

	/**
	 * 在这里清空或重新设定某个项目的 id 。
	 *
	 * @param name string, 流水项目的名字
	 * @param value long, 要设定的值&lt; 重要警告&gt; 该设置应该大于 FACTORY已经有的 id,否
	 * 则生成端的流水号的起点为设定的数值,可能在不同 VM中出现重复, 造成多种不好的结果
	 */
	public synchronized static void setId(String name, long value) {
		updateObjectId(name, value);
		// The cache is replaced even when the database update failed and was only logged, so later
		// calls in this VM continue from value.
		buffer.put(name, new Long(value));
	}

	/**
	 * These three helpers run a named statement from the loaded SQL file, passing name (and id as
	 * a string) as parameters. Each logs any failure and returns null.
	 */
	private static SqlResult getNewObjectId(String name) {
		SqlResult result = null;

		Hashtable h = new Hashtable(1);
		h.put("name",name);
		try {
			result = gdb.accessDatabase("ObjectIdFactory_getNewObjectId",h);
			return result;
		}
		catch(Throwable t) {
			log(t);
		}
		return null;
	}

	private static SqlResult updateObjectId(String name, long id ) {
		SqlResult result = null;
		Hashtable h = new Hashtable(1);
		h.put("name",name);
		h.put("id", String.valueOf(id));

		try {
			result = gdb.accessDatabase("ObjectIdFactory_updateObjectId",h);
			return result;
		}
		catch(Throwable t) {
			log(t);
		}
		return null;
	}

	private static SqlResult newTable(String name, long id) {
		SqlResult result = null;

		Hashtable h = new Hashtable(1);
		h.put("name",name);
		h.put("id", String.valueOf(id));

		try {
			result = gdb.accessDatabase("ObjectIdFactory_newTable",h);
			return result;
		}
		catch(Throwable t) {
			log(t);
		}
		return null;
	}

	/**
	 * Calls with a Throwable pick this overload and log at error level. Other objects go to info
	 * through their toString.
	 */
	static void log(Throwable t) {

		log.error(t);
	}

	static void log(Object t) {

		log.info(t.toString());
	}
}
