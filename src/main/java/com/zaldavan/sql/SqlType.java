/*
 * Classifies a SQL string by its first whitespace-delimited word into one of the int constants
 * below, and maps such a constant to a display name; main prints three sample classifications.
 */
package com.zaldavan.sql;

import java.util.StringTokenizer;

/**
 * 名称: SqlType
 * 功能: 获取SQL语句类型
 */
public class SqlType
{
	// "Unknow" null
	// "Select" select
	// "Update" update
	// "Delete" delete
	// "Insert" insert
	// "Create" create
	// "Drop" drop
	public static final int SQL_NONE = 0;
	public static final int SQL_SELECT = 1;
	public static final int SQL_UPDATE = 2;
	public static final int SQL_DELETE = 3;
	public static final int SQL_INSERT = 4;
	public static final int SQL_CREATE = 5;
	public static final int SQL_DROP = 6;
	public static final int SQL_SELECT_FOR_UPDATE = 7;
	public static final int SQL_PROCEDURE = 8;

	/**
	 * Indexed by the constants above, so each name's position must stay equal to its constant's
	 * value; a new type needs both a constant and a name appended in step.
	 */
	final static String[] SQL_TYPE_NAMES =
	{
		"Unknow",
		"Select",
		"Update",
		"Delete",
		"Insert",
		"Create",
		"Drop",
		"Select For Update",
		"Procedure"
	};

	/**
	 * Only the first token is compared, case-insensitively, so "select*" or an empty or all-blank
	 * string yields SQL_NONE. For SELECT it also checks the uppercased, trimmed end: "select *
	 * from t for update" ends in UPDATE, dropping 6 chars and trimming leaves "...T FOR", so it
	 * returns 7.
	 */
	public static int getSqlType(String sqlString)
	{
		StringTokenizer tokens = new StringTokenizer(sqlString);
		int type = SQL_NONE;
		if (tokens.hasMoreTokens())
		{
			String oper = tokens.nextToken();
			if (oper.equalsIgnoreCase("SELECT"))
			{
				type = SQL_SELECT;
				String tmpSqlString = sqlString.trim().toUpperCase();
				if (tmpSqlString.endsWith("UPDATE"))
				{
					tmpSqlString = tmpSqlString.substring(0, tmpSqlString.length() - 6).trim();
					if (tmpSqlString.endsWith("FOR"))
					{
						type = SQL_SELECT_FOR_UPDATE;
					}
				}
			}
			else if (oper.equalsIgnoreCase("INSERT"))
			{
				type = SQL_INSERT;
			}
			else if (oper.equalsIgnoreCase("UPDATE"))
			{
				type = SQL_UPDATE;
			}
			else if (oper.equalsIgnoreCase("DELETE"))
			{
				type = SQL_DELETE;
			}
			else if (oper.equalsIgnoreCase("DROP"))
			{
				type = SQL_DROP;
			}
			else if (oper.equalsIgnoreCase("CREATE"))
			{
				type = SQL_CREATE;
			}
			else if (oper.equalsIgnoreCase("CALL"))
			{
				type = SQL_PROCEDURE;
			}
		}
		return type;

	}

	public static String getSqlTypeName(int type)
	{
		// Out-of-range values such as 9 or -1 yield an empty string, not an exception.
		if (type >= SQL_NONE && type < SQL_TYPE_NAMES.length)
		{
			return SQL_TYPE_NAMES[type];
		}
		else
		{
			return "";
		}
	}

	public static void main(String[] args)
	{
		System.out.println(getSqlTypeName(getSqlType("select * from tableName")));
		System.out.println(getSqlTypeName(getSqlType("call procedureName <param type='varchar' kind='in|out|return'>? ? ?")));
		System.out.println(getSqlTypeName(getSqlType("call procedureName ? ? ?")));
	}
}
