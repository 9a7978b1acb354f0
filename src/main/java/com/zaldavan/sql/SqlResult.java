package com.zaldavan.sql;

import java.util.Enumeration;

/**
 * Holds the rows that SqlResultFactory read from one JDBC ResultSet. Each row is an Object array
 * in the column order of the ResultSet metadata, so array slot j matches JDBC column j + 1. Cell
 * values are driver objects, timestamps, times, byte arrays or whatever the SqlDataProcessor
 * returned, and a cell may be null. Rows and columns are addressed from 0 throughout.
 */
public interface SqlResult extends Enumeration {
	/**
	 * 删除一行数据
	 * @param index 行号
	 */
	public void delRow(int index);

	/**
	 * 获得列的数目
	 * @return 列的数目
	 */
	public int getColumnCount();

	/**
	 * get the column id for column name 
	 * @param columnName 列名
	 * @return 列的ID号
	 */
	public int getColumnId(String columnName);

	/**
	 * 获得列的名字
	 * @param columnId 列的ID号
	 * @return 列的名称
	 */
	public String getColumnName(int columnId);

	/**
	 * 获得列的名字
	 * @return 所有列的名称（字符串数组）
	 */
	public String[] getColumnNames();

	/**
	 * 返回创建此对象的时间（System.currentTimeMillis()）
	 * @return 创建对象时的时间
	 */
	public long getCreatedTime();

	/**
	 * 获得影响到的行数—如果此结果是update等语句产生的.
	 * 如果此结果是来源于select语句，将返回0
	 * @return 影响到的行数
	 */
	public int getEffectedRowCount();

	/**
	 * 获得specific row指定列的"字段"
	 * @param row 行(从0开始算起)
	 * @param col 列(从0开始算起)
	 * @return 查出的结果
	 */
	public Object getField(int row, int col);

	/**
	 * 获得specific row指定列的"字段"
	 * @param row 行(从0开始算起)
	 * @param column_Name 字段名称
	 * @return 查出的结果
	 */
	public Object getField(int row, String column_Name);

	/**
	 * 获得整行的数据
	 * @param row 行(从0开始算起)
	 * @return 数据
	 */
	public Object[] getRow(int row);

	/**
	 * 获得结果集的行数
	 * @return 查出的结果行数(如果结果来自Update/Insert/Delete,将返回0)
	 */
	public int getRowCount();

	/**
	 * 基于指针位置获得当前行的数据
	 * @return 数据
	 */
	public Object[][] getRowData();

	/**
	 * 得到基于指针的当前行号
	 * @return 当前行号
	 */
	public int getRowId();

	/**
	 * 取得对象的Xml格式的字符串.
	 * @return Xml格式的字符串
	 */
	public String getXmlFormat();

	/**
	 * 取得对象的Xml格式的字符串.
	 * @param index 开始行
	 * @param count 行数
	 * @return Xml格式的字符串
	 */
	public String getXmlFormat(int index, int count);

	/**
	 * 是否还有复行
	 * 
	 * @return 如是true,否则false
	 */
	public boolean hasMoreRows();

	/**
	 * 移动指针至specific row(从0开始算)
	 * @param row 指定的行号
	 */
	public void moveToRow(int row);

	/**
	 * 基于内部指针获得下一行的数据
	 * @return 数据
	 */
	public Object[] nextRow();

	/**
	 * 重置对象
	 */
	public void reset();

	/**
	 * 重置对象创建时间
	 * @param time 重置的时间
	 */
	public void setCreatedTime(long time);

	/**
	 * 使结果数组按指定列排序
	 * @param orders 排序的列号
	 * @param desc 是否降序
	 */
	public void sort(int orders, boolean desc);

	/**
	 * 使结果数组按指定列排序
	 * @param orders 排序的列号
	 * @param desc 各列是否降序
	 */
	public void sort(int[] orders, boolean[] desc);

	/**
	 * 通过构造器从数据库的结果集中构造对象Object
	 * @param builder 构造器
	 */ 
	public Object buildObject(Object builder);
	
	/**
	 * 通过构造器从数据库的结果集中构造指定行对象Object
	 * @param row -要构建的结果集中的行
	 * @param builder 构造器
	 */
	public Object buildObject(int row,Object builder);
}
