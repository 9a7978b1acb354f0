/*
 * Holds a query result in memory as a list of Object[] rows with upper-cased column names, and
 * answers lookups by row and column index or by name. A cursor supports sequential reading through
 * nextRow and the hasMoreElements/nextElement pair; reset and delRow put it back to 0. Rows can be
 * reordered in place by a multi-column quicksort, exported as XML, copied into a 2-D array or
 * poured into a JavaBean. When the affected row count was never set, the row count stands in for
 * it.
 */
package com.zaldavan.sql.impl;

import com.zaldavan.log.LoggerManager;
import com.zaldavan.sql.BeanHelper;
import com.zaldavan.sql.SqlResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * sql运行结果
 */
public class DefaultSqlResult implements SqlResult, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 means not set; getEffectedRowCount then falls back to the row count.
	 */
	private int effectedRowCount = -1;

	/**
	 * Maps each upper-cased column name to its Integer index; when two columns share a name, the
	 * later one wins.
	 */
	private Map hashColNames;
	private String[] colNames;
	private ArrayList rowList;

	/**
	 * Index of the row nextRow returns next; it runs from 0 up to rowsCount, where hasMoreRows
	 * turns false.
	 */
	private int rowPointer = 0;
	private int rowsCount = 0;
	private int columnsCount = 0;
	private int[] colstype;
	private long createdTime = 0;
	
	public DefaultSqlResult() {
		
	}
	/**
	 * 对于更新操作，不会创建rowList,并且row count作为影响行数
	 */
	public DefaultSqlResult(int effectedRowCount) {
		// No rows are kept here, so the row and column counts stay 0 and only the affected count
		// is set.
		this.effectedRowCount = effectedRowCount;
		this.colNames = new String[0];
		this.colstype = new int[0];
	}

	public DefaultSqlResult(ArrayList rowList, String[] colNames, int rowsCount, int columnsCount,int effectedRowCount) {
		hashColNames = new Hashtable(columnsCount,1.0f);
		for (int i = 0; i < columnsCount; ++i) {
			// Upper-cases the caller's array in place, so getColumnName and name lookups both see
			// upper case; the first columnsCount names must be non-null.
			colNames[i] = colNames[i].toUpperCase();
			hashColNames.put(colNames[i], new Integer(i));
		}
		this.colNames = colNames;
		this.rowList = rowList;
		// rowsCount is taken as given, and it is what the bounds checks use, not rowList.size().
		this.rowsCount = rowsCount;
		this.columnsCount = columnsCount;
		
		this.effectedRowCount=effectedRowCount;
		this.createdTime = System.currentTimeMillis();
	}
	
	public int getColumnCount() {
		return columnsCount;
	}
	public int getRowCount() {
		return rowsCount;
	}
	public Object[] getRow(int index) {
		if (index < 0 || index >= rowsCount) {
			throw new ArrayIndexOutOfBoundsException("Worng row id [" + index + "]");
		}
		
		return (Object[])rowList.get(index);
	}
	public int getRowId() {
		return rowPointer;
	}
	public void moveToRow(int target) {
		if (target < 0 || target >= rowsCount) {
			throw new ArrayIndexOutOfBoundsException("Worng row id [" + target + "]");
		}
		rowPointer = target;
	}
	public String getColumnName(int index) {
		return colNames[index];
	}
	
	
	public String[] getColumnNames(){
		return colNames;
	}
	public Object getField(int rowIndex, int colIndex) {
		if (rowIndex < 0 || rowIndex >= rowsCount) {
			throw new ArrayIndexOutOfBoundsException("Worng row id [" + rowIndex + "]");
		}
		return ((Object[])rowList.get(rowIndex))[colIndex];
	}
	public int getColumnId(String colName) {
		// Names match case-insensitively, because the query is upper-cased the same way the
		// constructor upper-cased the columns.
		Integer index = (Integer) hashColNames.get(colName.toUpperCase());
		
		if (index == null) {
			
			throw new NoSuchElementException("DefaultSqlResult.getColumnID() Error=Coloumn Name [" + colName + "]");
		}
		return index.intValue();
	}
	public Object getField(int rowIndex, String colName) {
		return getField(rowIndex, getColumnId(colName));
	}
	public void reset() {
		rowPointer = 0;
	}
	public boolean hasMoreRows() {
		return rowPointer < rowsCount;
	}
	public Object[] nextRow() {
		// Returns the current row and then advances; past the end, getRow throws.
		return getRow(rowPointer++);
	}
	public boolean hasMoreElements() {
		return hasMoreRows();
	}
	public Object nextElement() {
		return nextRow();
	}

	public void sort(int colNum,boolean flagAscending){
		sort(new int[]{colNum},new boolean[]{flagAscending},0,rowList.size()-1);
	}
	public void sort(int[] colNums,boolean[] flagAscendings){
		sort(colNums,flagAscendings,0,rowList.size()-1);
	}
		
	/**
	 * Returns the first non-zero comparison over the listed columns, negated for descending; a
	 * null or short flag array counts as ascending. Columns where the two values are not both
	 * Comparable are skipped, and a null row or rows of different length compare as -1.
	 */
	private int compare(Object[] preRow,Object[] nextRow,int[] colNums,boolean[] flagAscendings){
		if(preRow==null || nextRow==null || preRow.length!=nextRow.length)
			return -1;
		int flag =0;
		for(int i=0;i<colNums.length;i++){
			Object pre = preRow[colNums[i]];
			Object next = nextRow[colNums[i]];
			
			boolean flagAsc = flagAscendings==null?true:(flagAscendings.length>i?flagAscendings[i]:true);
			if (pre instanceof Comparable && next instanceof Comparable) {
				
				// Example: comparing 3 with 5 gives a negative number; in descending order it
				// becomes positive, so 5 sorts first.
				flag=(((Comparable) pre).compareTo(next))*(flagAsc?1:-1);
				if(flag!=0) return flag;
			}
		}
		
		return 0;
	}
	
	/**
	 * Quicksort on rows l..r that partitions around the middle row and recurses on each side that
	 * still has more than one row.
	 */
	public void sort(int[] colNums,boolean[] flagAscendings,int l, int r) {
		int rowCount=getRowCount();
		if(rowCount<=0) return;
		if (r <= l) return;
		int i = l, j = r;
		Object[] key = (Object[])rowList.get((l + r) / 2);

		while (i <= j) {
			while (i < r && compare((Object[])rowList.get(i), key, colNums,flagAscendings)<0) i++;
			while (j > l && compare((Object[])rowList.get(j), key, colNums,flagAscendings)>0) j--;
			// Both indexes move after a swap, so the partition shrinks even when rows equal the
			// pivot.
			if (i <= j) {
				swap(rowList, i, j);
				i++;
				j--;
			}
		}
		if (l < j)
			sort(colNums,flagAscendings,l, j);
		if (i < r)
			sort(colNums,flagAscendings,i, r);
	}

	private void swap(ArrayList vct, int left, int right) {
		Object tmp = vct.get(left);
		vct.set(left,vct.get(right));
		vct.set(right,tmp);
	}
	
	/**
	 * Writes rows start through start+rows-1, clipped to the total; a negative start becomes 0.
	 * Column names become element names, and null fields become empty elements. Example: with 10
	 * rows, start 8 and rows 5, only rows 8 and 9 are written, but ROWS still reports 5.
	 */
	public String getXmlFormat(int start,int rows) {
		int total = getRowCount();
		if(start<0)start=0;
		int recodAmount = getColumnCount();
		// Only the declaration names GBK; the returned String carries no encoding of its own.
		String xmlDecl = "<?xml version=\"1.0\" encoding=\"GBK\"?>\n";
		StringBuffer buf = new StringBuffer(xmlDecl);
		buf.append("<RESULT>\n");
		buf.append("\t<INDEX>" + start + "</INDEX>\n");
		buf.append("\t<ROWS>" + rows + "</ROWS>\n");
		buf.append("\t<TOTAL>" + total + "</TOTAL>\n");
		Object value = null;
		for (int i = start; i < total && i < rows + start; i++) {
			buf.append("\t<RECORD>\n");
			for (int j = 0; j < recodAmount; j++) {
				value = getField(i,j);
				if (value != null) {
					buf.append("\t\t<" + getColumnName(j) + ">" + xmlEncoding(value.toString())
							+ "</" + getColumnName(j) + ">\n");
				} else
					buf.append("\t\t<" + getColumnName(j) + "/>\n");
			}
			buf.append("\t</RECORD>\n");
		}
		buf.append("</RESULT>\n");
		return buf.toString();
	}
	
	public String getXmlFormat() {
		return getXmlFormat(0,getRowCount());
	}
	
	/**
	 * Delimiters come back as single-character tokens and are replaced. Everything else is copied.
	 * Example: "a<b\n" becomes "a&lt;b<br/>".
	 */
	private String xmlEncoding(String str) {
		String tag = "><&'\"\n";
		StringTokenizer st = new StringTokenizer(str, tag, true);
		StringBuffer buf = new StringBuffer(str.length()+100);
		String subStr = null;
		while (st.hasMoreTokens()) {
			subStr = st.nextToken();
			if (subStr.length() == 1 && tag.indexOf(subStr) >= 0) {
				switch (subStr.charAt(0)) {
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '&':
					buf.append("&amp;");
					break;
				case '\'':
					buf.append("&apos;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				case '\n':
					buf.append("<br/>");
					break;

				default:;
				}
			} else {
				buf.append(subStr);
			}

		}
		return buf.toString();
	}

	/* (non-Javadoc)
	 * @see com.zaldavan.sql.SqlResult#getCreatedTime()
	 */
	public long getCreatedTime() {
		return this.createdTime;
	}

	/* (non-Javadoc)
	 * @see com.zaldavan.sql.SqlResult#setCreatedTime(long)
	 */
	public void setCreatedTime(long time) {
		this.createdTime=time;
	}

	/* (non-Javadoc)
	 * @see com.zaldavan.sql.SqlResult#delRow(int)
	 */
	public void delRow(int rowNum) {
		// Out-of-range indexes are ignored; any removal sends the cursor back to the first row.
		if(rowNum>=0 && rowNum<getRowCount()){
			rowList.remove(rowNum);
			rowPointer=0;
			rowsCount--;
		}
	}
	/* (non-Javadoc)
	 * @see com.zaldavan.sql.SqlResult#getRowData()
	 */
	public Object[][] getRowData() {
		// Builds a fresh outer array and copies each row's elements into a new inner array, so
		// callers don't share row arrays with this object.
		Object[][] datas = new Object[rowsCount][columnsCount];
		for(int i=0;i<rowList.size();i++){
			Object[] row = (Object[])rowList.get(i);
			System.arraycopy(row,0,datas[i],0,row.length);
		}
		return datas;
	}
	
	/**
	 * 对于更新/删除等操作,即使没有返回行数,影响行数也为大于等于零
	 */
	public int getEffectedRowCount(){
		if(this.effectedRowCount<0)
			return getRowCount();
		else
			return this.effectedRowCount;
	}
	
	/**
	 * 在第一行,根据Bean标记列来构建JavaBean对象(由bean参数指定)
	 * <b> 注意:当属性的类型是primitive类型，而所赋的值为null时，java会使用其默认值。</b><br>
	 * <p>
	 * 例如: <code>setBeanProperty(bean,"propertyA",null);</code><br>
	 * 这个propertyA是一个int类型,所以，null自动被赋值为0;<br>
	 * </p>
	 * @param bean javaBean
	 * @return 填充后的bean
	 */
	public Object buildObject(Object bean){
		return buildObject(0,bean);
	}
	
	/**
	 * 根据Bean标记列来构建JavaBean对象
	 * <b> 注意:当属性的类型是primitive类型，而所赋的值为null时，java会使用其默认值。</b><br>
	 * <p>
	 * 例如:<code>setBeanProperty(bean,"propertyA",null);</code><br>
	 * 所以，null被自动赋值为0;<br>
	 * </p>
	 * @param rowNumber 数据行号
	 * @param bean javaBean
	 * @return 填充后的bean
	 */
	public Object buildObject(int rowNumber, Object bean) {
		// A null bean gives null, and an out-of-range row number gives the bean back untouched.
		if (bean==null) {
			return null;
		}
		if (rowNumber < 0 || rowNumber >= getRowCount()) {
			return bean;
		}
		for(int columnIndex=0 ; columnIndex<getColumnCount() ; columnIndex++){
			try {
				String columnName = this.getColumnName(columnIndex);
				// Each upper-cased column name is turned into a property name by BeanHelper.
				// Columns with no matching property are skipped silently; other failures are
				// logged, and the loop goes on.
				String propertyName =BeanHelper.toPropertyName(columnName);
				Object value = this.getField(rowNumber,columnIndex);
				BeanHelper.setBeanProperty(bean,propertyName,value);
			} catch (Exception e) {
				if(!(e instanceof BeanHelper.PropertyNotFoundException)){
					LoggerManager.getInstance().getLogger().error(e);
				}
			}
		}
		return bean;
	}
	/**
	 * @param rowCount 影响行数
	 */
	public void setEffectedRowCount(int rowCount) {
		this.effectedRowCount =rowCount;
	}
}
