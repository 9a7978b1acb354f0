/*
 * Sends SQL requests and statement-load requests to a remote server over URLConnection, using the
 * WBMessage format. Each request starts with the database name and an operation code, OPER_ACCESS
 * or OPER_LOAD_SQL. Element 0 of the reply is a status code that becomes a return or an exception,
 * and element 1 holds the payload or the error text.
 */
package com.zaldavan.sql.client;

import com.zaldavan.sql.SqlResult;
import com.zaldavan.sql.impl.DefaultSqlResult;
import com.zaldavan.util.WBMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpAgent {

	public static final int OK = 0;

	public static final int SQL_EXCEPTION = -1;

	public static final int IO_EXCEPTION = -2;

	public static final int OTHER_EXCEPTION = -3;

	public static final int OPER_ACCESS = 1;

	public static final int OPER_LOAD_SQL = 2;

	String dbName = null;

	URL host = null;

	public HttpAgent(String dbName, String url) throws IOException {
		this.dbName = dbName;
		host = new URL(url);

	}

	public SqlResult accessDatabase(String sql, Hashtable param)
			throws IOException, SQLException {

		WBMessage msg = new WBMessage();
		msg.add(dbName);
		msg.add(OPER_ACCESS);
		msg.add(sql);

		// Parameters follow the three positional entries as named entries keyed by key.toString();
		// a null table fails at keys().
		Enumeration e = param.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			msg.add(key.toString(), param.get(key));
		}

		msg = sendRecv(msg);

		System.out.println(msg);

		switch (((Integer) msg.get(0)).intValue()) {
		case IO_EXCEPTION:
			throw new IOException(msg.get(1) + "");
		case SQL_EXCEPTION:
			throw new SQLException(msg.get(1) + "");
		case OK:
			Object rt = msg.get(1);
			if (rt == null)
				return null;
			// On OK the payload is an array of rows and element 2 holds the column names; each row
			// array is added to the list as is, and rows.length and names.length size the result.
			Object[][] rows = (Object[][]) rt;
			ArrayList v = new ArrayList();
			for (int i = 0; i < rows.length; i++) {
				v.add(rows[i]);
			}
			String[] names = (String[]) msg.get(2);
			SqlResult sr = new DefaultSqlResult(v, names, rows.length,
					names.length, rows.length);
			return sr;
		default:
			throw new RuntimeException(msg.get(1) + "");
		}
	}

	/**
	 * Opens a new connection for each request; the GBK-packed message is logged, then written and
	 * its stream closed before the response is read.
	 */
	public WBMessage sendRecv(WBMessage msg) throws IOException {
		URLConnection conn = host.openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();

		msg.setEncoding("GBK");
		msg.log();
		out.write(msg.pack());
		out.flush();
		out.close();

		conn.connect();
		InputStream in = conn.getInputStream();
		return WBMessage.unpack(in);
	}

	public void loadSql(String sqlName) throws IOException, SQLException {
		// Does the same as loadParamSql.
		loadParamSql(sqlName);
	}

	public void loadParamSql(String sqlName) throws IOException, SQLException {
		WBMessage msg = new WBMessage();
		msg.add(dbName);
		msg.add(OPER_LOAD_SQL);
		msg.add(sqlName);

		msg = sendRecv(msg);

		// Only the status is checked: OK returns nothing, and any unknown code throws a
		// RuntimeException.
		switch (((Integer) msg.get(0)).intValue()) {
		case IO_EXCEPTION:
			throw new IOException(msg.get(1) + "");
		case SQL_EXCEPTION:
			throw new SQLException(msg.get(1) + "");
		case OK:
			return;
		default:
			throw new RuntimeException(msg.get(1) + "");
		}
	}

}
