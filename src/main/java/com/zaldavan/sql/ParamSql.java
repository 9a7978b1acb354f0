/*
 * Holds one SQL statement with two kinds of parameters: bind parameters, which appear as ?
 * placeholders, and text parameters, whose values assembleSql splices into the SQL string at
 * recorded offsets. A statement can be built from a DOM element, whose parameter tags, LOB tags
 * and text nodes are joined in document order. It can also be built from a string with {tag}
 * markers, which is first turned into such an element, or from plain SQL plus arrays of names and
 * types. The statement type comes from a type attribute or is detected from the SQL text, and
 * procedures are wrapped in call-escape braces.
 */
package com.zaldavan.sql;

import com.zaldavan.sql.util.MessageManager;
import com.zaldavan.sql.util.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamSql implements java.io.Serializable {
	private static final long serialVersionUID = 2424121875580609172L;

	/**
	 * Used whenever no positive fetch size is given, including when the fetchSize attribute is
	 * absent or not a number.
	 */
	static final int DEFAULT_FETCH_SIZE = 30;

	/**
	 * A bind parameter: its name, a java.sql.Types code obtained from DataType, and, for
	 * procedures, its direction.
	 */
	public static class NormalParam implements Param {
		private static final long serialVersionUID = -1321041492575000985L;

		public static final int KIND_IN = 0;

		public static final int KIND_OUT = 1;

		public static final int KIND_RETURN = 2;

		public static final int KIND_INOUT = 3;

		/**
		 * Matching ignores case, and null or any unrecognised word falls back to KIND_IN, so a
		 * parameter with no kind attribute is an IN parameter.
		 */
		public static int parseKind(String kind) {
			if ("IN".equalsIgnoreCase(kind))
				return KIND_IN;
			else if ("OUT".equalsIgnoreCase(kind))
				return KIND_OUT;
			else if ("RETURN".equalsIgnoreCase(kind))
				return KIND_RETURN;
			else if ("INOUT".equalsIgnoreCase(kind))
				return KIND_INOUT;
			else
				return KIND_IN;
		}

		String paramName;

		int type;

		int kind = KIND_IN;

		public NormalParam(String pName, int type) {
			// Names are stored upper-cased, so callers see upper-case names whatever case the SQL
			// source used.
			this.paramName = pName.toUpperCase();
			this.type = type;
		}

		public NormalParam(String pName, int type, int kind) {
			this.paramName = pName.toUpperCase();
			this.type = type;
			this.kind = kind;
		}

		public String getParamName() {
			return paramName;
		}

		public int getType() {
			return type;
		}

		public int getKind() {
			return kind;
		}
	}

		   /**
		    * A value inserted as literal text rather than bound: indexInSql is the offset in the
		    * SQL string where assembleSql inserts it, and isEscaping decides whether the value
		    * first passes through GeneralDB.varcharValidate.
		    */
		   public static class TextParam implements Param {
		       private static final long serialVersionUID = -3270403914704809596L;
		  
		       int indexInSql;
		  
		  
		       boolean isEscaping;
		  
		       String paramName;
		       
		       public TextParam(String pName, int indexInSql, boolean isEscaping) {
		           this.paramName = pName.toUpperCase();
		           this.indexInSql = indexInSql;
		           this.isEscaping = isEscaping;
		       }
		  
		       public int getIndexInSql() {
		           return indexInSql;
		       }
		  
		       public String getParamName() {
		           return paramName;
		       }
		  
		       public boolean isEscaping() {
		           return isEscaping;
		       }
		   }

	public static ParamSql parseFunc(String Name, Element funcNode) {
		return new ParamSql(Name, funcNode);
	}

	public static ParamSql parseSql(String sql, Object[] paramNames, Object[] paramTypeNames) {
		return parseSql(sql, paramNames, paramTypeNames, -1);
	}

	/**
	 * A negative type asks for detection from the SQL text; any other value is used as given.
	 */
	public static ParamSql parseSql(String sql, Object[] paramNames, Object[] paramTypeNames, int type) {
		if (type < 0)
			type = SqlType.getSqlType(sql);
		// Names without type names are still parameters; each one lacking a type binds as VARCHAR.
		if ((paramNames == null) || (paramNames.length <= 0))
			return new ParamSql("NoName", "Empty Table Name", type, sql,
			                    new Vector(), new Vector());
		Vector pNames = new Vector(paramNames.length);
		int dataType;
		for (int i = 0; i < paramNames.length; i++) {
			String pName = (String) paramNames[i];
			dataType = Types.VARCHAR;
			if ((paramTypeNames != null) && paramTypeNames.length > i) {
				dataType = DataType.getDataType((String) paramTypeNames[i]);
			}
			pNames.addElement(new ParamSql.NormalParam(pName, dataType));
		}
		return new ParamSql("NoName", null, type, sql, pNames, new Vector());
	}
	
	/**
	 * Vector form of parseSql; a null or empty name list yields a statement without parameters
	 * whose type is detected from the SQL.
	 */
	public static ParamSql parseSql(String sql, Vector paramNames, Vector paramTypeNames)
	{
	    if (paramNames == null || paramNames.isEmpty())
	    {
	        return new ParamSql("NoName", "Empty Table Name", SqlType.getSqlType(sql), 
	            sql, new Vector(), new Vector());
	    }
	    
	    // A null type list becomes an empty one, so the array overload sees zero type names rather
	    // than null.
	    if (paramTypeNames == null)
	    {
	        paramTypeNames = new Vector();
	    }
	    return parseSql(sql, paramNames.toArray(), paramTypeNames.toArray(), -1);
	}
	
	
	int fetchSize = DEFAULT_FETCH_SIZE;
	
	private String name = "";


	/**
	 * Bind parameters in placeholder order; a procedure's RETURN parameter is kept in returnParam
	 * instead.
	 */
	private Vector normalParams;
	
	private NormalParam returnParam = null;

	private String sqlString = "";

	/**
	 * TextParam entries in ascending offset order, which assembleSql relies on.
	 */
	private Vector textParams;
	
	boolean truncated = false;

	/**
	 * A SqlType code; SQL_NONE makes getType() detect the type from sqlString and cache it.
	 */
	private int type;

	public ParamSql(String functionSql) throws FuncSqlException {
		this("", functionSql);
	}

	/**
	 * Vector.clone copies the lists but not the Param objects in them, so the copy can gain or
	 * lose parameters without changing this one while sharing each entry and the return parameter.
	 */
	public ParamSql(ParamSql sql) {
		this.sqlString = sql.sqlString;
		this.normalParams = (Vector) sql.normalParams.clone();

		this.textParams = (Vector) sql.textParams.clone();
		this.returnParam = sql.returnParam;
		this.fetchSize = sql.fetchSize;
		this.name = sql.name;
		this.type = sql.type;
		this.truncated = sql.truncated;
	}

	ParamSql(String Name, Element funcNode) {
		parseFunctionElement(Name, funcNode);
	}

	public ParamSql(String Name, String functionSql) throws FuncSqlException {
		parseFunctionSql(Name, functionSql);
	}

	ParamSql(String Name, String mode, int type, String sqlString,
	         Vector normalParams, Vector textParams) {
		this.name = Name;
		this.textParams = textParams;
		this.type = type;
		this.sqlString = sqlString;
		this.normalParams = normalParams;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Returns the same vector as getTextParams without copying, so changes made by the caller
	 * alter this statement.
	 */
	public Vector getIndexStack() {
		return textParams;
	}

	public String getName() {
		return name;
	}

	public Vector getNormalParams() {
		return normalParams;
	}
	
	public Vector getParamNames()
	{
	    return normalParams;
	}

	public String getSqlString() {
		return sqlString;
	}

	public Vector getTextParams() {
		return textParams;
	}

	public int getType() {
		// Detects the type from the current SQL text and keeps it, so later calls skip detection.
		if (type == SqlType.SQL_NONE) {
			type = SqlType.getSqlType(sqlString);
		}
		return type;
	}

	public int getType(String aSqlString) {
		return SqlType.getSqlType(aSqlString);
	}

	public boolean isTruncated() {
		return truncated;
	}

	private void parseFunctionElement(String Name, Element funcNode) {
		String nodeName;
		String nodeSql;
		Node child;
		int len;
		// Fresh lists, so parsing starts without parameters.
		normalParams = new Vector();
		textParams = new Vector();
		this.name = Name;
		// A type="PROCEDURE" element must be known as one while its parameters are read.
		type = "PROCEDURE".equalsIgnoreCase(funcNode.getAttribute("type").trim()) ? SqlType.SQL_PROCEDURE : SqlType.SQL_NONE;
		NodeList children = funcNode.getChildNodes();
		len = children.getLength();
		for (int i = 0; i < len; i++) {
			child = children.item(i);
			switch (child.getNodeType()) {
				case Node.ELEMENT_NODE:
					nodeName = child.getNodeName();
					nodeName = nodeName.toUpperCase();
					if ((nodeName.equals("PARAM")) || (nodeName.equals("BLOBPARAM")) ||
					    (nodeName.equals("CLOBPARAM")) || (nodeName.equals("VBINPARAM"))) {
						// The current length is the offset for a text parameter: such a parameter
						// adds nothing to the string now, and its value must later be inserted
						// exactly here.
						sqlString = sqlString +
						    parseParamTag(child, this.normalParams, sqlString.length(),
						                  this.textParams);
					} else if (nodeName.equals("CLOB") ||
					           nodeName.equals("BLOB") ||
					           nodeName.equals("VBIN")) {
						sqlString += parseLobTag(child);
					}
					break;
				case Node.TEXT_NODE:
					nodeSql = child.getNodeValue();
					sqlString = sqlString + reparseSqlStr(nodeSql);
					break;
				case Node.ENTITY_REFERENCE_NODE:
					// An entity reference contributes the text of its expansion.
					sqlString = sqlString + child.getFirstChild().getNodeValue();
					break;
			}
		}
		// Discards the early PROCEDURE guess and any type getType() cached from the partial SQL
		// during the loop, then reads the attribute in full.
		type = SqlType.SQL_NONE;
		String typeName = funcNode.getAttribute("type");
		if (typeName != null) {
			typeName = typeName.trim().toUpperCase();
			if (typeName.equals("CREATE")) {
				type = SqlType.SQL_CREATE;
			} else if (typeName.equals("DELETE")) {
				type = SqlType.SQL_DELETE;
			} else if (typeName.equals("DROP")) {
				type = SqlType.SQL_DROP;
			} else if (typeName.equals("UPDATE")) {
				type = SqlType.SQL_UPDATE;
			} else if (typeName.equals("INSERT")) {
				type = SqlType.SQL_INSERT;
			} else if (typeName.equals("SELECT")) {
				type = SqlType.SQL_SELECT;
			} else if (typeName.equals("SELECT FOR UPDATE")) {
				type = SqlType.SQL_SELECT_FOR_UPDATE;
			} else if (typeName.equals("PROCEDURE")) {
				type = SqlType.SQL_PROCEDURE;
			}
		}

		// An absent or unlisted attribute value leaves SQL_NONE, so the type is detected from the
		// joined SQL text.
		if (type == SqlType.SQL_NONE) {
			type = SqlType.getSqlType(sqlString);
		}
		// A missing or non-numeric fetchSize makes parseInt throw, and the empty catch keeps the
		// default of 30.
		try {
			setFetchSize(Integer.parseInt(funcNode.getAttribute("fetchSize")));
		} catch (Throwable th) {

		}
		// Boolean.valueOf is true only for "true" in any case, so an absent attribute gives false.
		setTruncated(Boolean.valueOf(funcNode.getAttribute("truncated")).booleanValue());

		// stored procedures are wrapped in JDBC call escape syntax
		if (this.getType() == SqlType.SQL_PROCEDURE) {
			// For example, SQL text X becomes {?= X } when there is a RETURN parameter and {X }
			// when there is none.
			sqlString = "{" + (this.getReturnParam() != null ? "?= " : "") + sqlString + " }";
		}
	}

	public NormalParam getReturnParam() {
		return returnParam;
	}

	// escapes XML special characters, then turns {tag} markers into XML tags
	private String plainSqlToXMLSql(String text) {
		text = StringHelper.replaceString(text, "&", "&amp;");
		text = StringHelper.replaceString(text, "<", "&lt;");
		text = StringHelper.replaceString(text, ">", "&gt;");

		text = StringHelper.replaceString(text, "{", "<");
		text = StringHelper.replaceString(text, "}", ">");

		return text;
	}

	private void parseFunctionSql(String Name, String functionSql) throws
	    FuncSqlException {
		// For example, a < b becomes a &lt; b, which the parser turns back into a < b, while
		// {param}ID{/param} becomes <param>ID</param>.
		functionSql = plainSqlToXMLSql(functionSql);

		Element funcNode = null;
		try {
			DocumentBuilderFactory docBuilderFactory =
			    DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// The text is wrapped in a root element so that several top-level tags and text runs
			// form one document; that root has no attributes, so type, fetchSize and truncated
			// take their defaults.
			Document doc = docBuilder.parse(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" +
			                                                          functionSql +
			                                                          "</root>").getBytes("UTF-8")));
			funcNode = doc.getDocumentElement();
		} catch (Exception e) {
			// Any parser failure is reported with the converted text in the message and the cause
			// attached.
			throw new FuncSqlException(
			    MessageManager.getMessage("GeneralDB.Error.InvalidFunctionSqlString",
			                              new Object[] {
			                              functionSql}), e);
		}
		this.parseFunctionElement(Name, funcNode);
	}

	/**
	 * A CLOB, BLOB or VBIN tag puts its text literally into the SQL, with no placeholder; a first
	 * child that is not text contributes nothing.
	 */
	private String parseLobTag(Node node) {
		Node tmpNode = node.getFirstChild();
		int type = tmpNode.getNodeType();
		if (type != Node.TEXT_NODE) {
			return "";
		}
		return tmpNode.getNodeValue();
	}

	/**
	 * Returns the text to append to the SQL and records the parameter in the given lists; index is
	 * used only for text parameters.
	 */
	private String parseParamTag(Node node, Vector normalParams, int index,
	                             Vector textParams) {
		String nodeName = node.getNodeName();
		nodeName = nodeName.toUpperCase();
		Boolean escaping = Boolean.FALSE;
		String type = "TEXT";

		if (nodeName.equals("PARAM")) {
			Element eNode = (Element) node;
			if (eNode.getAttribute("type") != null) {
				type = eNode.getAttribute("type");
				type = type.toUpperCase();

				// Unknown type names fall back to TEXT, so such a PARAM becomes a text insertion
				// instead of a bind.
				if (!DataType.isValidDataType(type)) {
					type = "TEXT";
				}
			}

			if (eNode.getAttribute("escaping") != null) {
				escaping = new Boolean(eNode.getAttribute("escaping"));
			}
		} else if (nodeName.equals("BLOBPARAM")) {
			type = "BLOB";
		} else if (nodeName.equals("CLOBPARAM")) {
			type = "CLOB";
		}

		if (nodeName.equals("VBINPARAM")) {
			type = "LONGVARBINARY";
		}

		// A tag that is empty or does not start with a text node is dropped: nothing is recorded
		// and nothing is appended.
		Node tmpNode = node.getFirstChild();
		if (tmpNode == null || tmpNode.getNodeType() != Node.TEXT_NODE) {
			return "";
		}

		if (type.equals("TEXT")) {
			textParams.addElement(new TextParam(tmpNode.getNodeValue(), index,
			                                    escaping.booleanValue()));
			return "";
		} else {
			// Only procedures read the kind attribute; other statements always get IN parameters.
			if (this.getType() == SqlType.SQL_PROCEDURE) {
				Element eNode = (Element) node;
				int kind = NormalParam.parseKind(eNode.getAttribute("kind"));
				NormalParam param = new NormalParam(tmpNode.getNodeValue(),
				                                    DataType.getDataType(type),
				                                    kind);

				if (kind != NormalParam.KIND_RETURN) {
					normalParams.addElement(param);
				} else {
					this.returnParam = param;
				}
				// The RETURN parameter gets no placeholder here, because its ?= is added when the
				// SQL is wrapped in braces.
				return (kind != NormalParam.KIND_RETURN) ? " ? " : "";
			} else {
				normalParams.addElement(new NormalParam(tmpNode.getNodeValue(),
				    DataType.getDataType(type)));
				return " ? ";
			}
		}
	}

	/**
	 * For example, with SELECT a\tFROM\tt the match is at 8 and fromPos is 9, so the result is
	 * SELECT a\t FROM \tt: the tabs stay and spaces are added around FROM. Only the first match is
	 * rewritten, and text without a match is returned unchanged.
	 */
	private String reparseSqlStr(String sqlStr) {
		if (sqlStr == null) {
			return "";
		}
		String oldStr = sqlStr;
		String upCaseStr = sqlStr.toUpperCase();

		// fromPos points at the F of the tab-delimited FROM
		int fromPos = upCaseStr.indexOf("\tFROM\t") + 1;

		if (fromPos < 1) {
			return oldStr;
		}

		// The quoted span runs from the first single quote to the next quote at least two
		// characters later; a quote at position 0 opens no span.
		int startQuote = upCaseStr.indexOf("'");
		int endQuote = -1;

		if (startQuote > 0) {
			endQuote = upCaseStr.indexOf("'", startQuote + 2);
		}

		// the match lies inside a quoted literal; look for FROM after it
		if (fromPos > startQuote && endQuote > fromPos) {
			// This second search matches FROM without tabs, anywhere after the closing quote.
			fromPos = upCaseStr.indexOf("FROM", endQuote);
		}

		if (fromPos < 0) {
			return oldStr;
		}

		// Positions come from the upper-cased copy but the text comes from the original, so the
		// case of everything outside FROM is kept.
		StringBuffer sb = new StringBuffer();
		sb.append(oldStr.substring(0, fromPos));
		sb.append(" FROM ");
		sb.append(oldStr.substring(fromPos + 4));
		return sb.toString();
	}

	/**
	 * Zero or negative sizes reset to DEFAULT_FETCH_SIZE instead of being stored.
	 */
	public void setFetchSize(int size) {
		if (size > 0) {
			this.fetchSize = size;
		} else {
			this.fetchSize = DEFAULT_FETCH_SIZE;
		}
	}

	public void setTruncated(boolean bol) {
		this.truncated = bol;
	}

	
	/**
	 * Returns the SQL with no text parameters inserted; params is not read.
	 */
	public String assembleSql0(ParameterList params) throws FuncSqlException
	{
	    return getSqlString();
	}
	
	/**
	 * For example, with offsets 7 and 15 and the one-character value t at each: inserting at 15
	 * and then at 7 puts both in place, whereas inserting at 7 first would push the point for 15
	 * one character to the right.
	 */
	public String assembleSql(ParameterList params) throws FuncSqlException {
		Vector indexStack = getTextParams();
		StringBuffer sqlString = new StringBuffer(getSqlString());
		if (indexStack.size() > 0) {
			TextParam param;
			String pName;
			Object pValue;
			boolean escaping;
			int index;
			// insert from the back so earlier indexes stay valid
			for (int i = indexStack.size() - 1; i >= 0; i--) {
				param = (TextParam) indexStack.elementAt(i);
				pName = param.getParamName();

				pValue = params.get(pName);
				// A parameter for which the ParameterList returns null stops assembly, so every
				// text parameter needs a non-null value.
				if (pValue == null) {
					throw new FuncSqlException(
					    MessageManager.getMessage("GeneralDB.Error.ParameterNotFound",
					                              new Object[] {
					                              pName}));
				}

				escaping = param.isEscaping();
				index = param.getIndexInSql();
				if (!escaping) {
					sqlString.insert(index, String.valueOf(pValue));
				} else {
					sqlString.insert(index, GeneralDB.varcharValidate(String.valueOf(pValue)));
				}
			}
		}

		return sqlString.toString();
	}

	/**
	 * Doubles each single quote, so O'Brien becomes O''Brien: the tokenizer returns each quote as
	 * its own one-character token, which is replaced, and every other token is copied as it is.
	 */
	public static String varcharValidate(String input) {
		if (input.indexOf('\'') < 0)
			return input;

		StringTokenizer st = new StringTokenizer(input, "\'", true);
		String result = "";
		String token = null;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token.length() > 1) {
				result += token;
			} else if (token.length() == 1) {
				if (token.charAt(0) == '\'') {
					result += "\'\'";
				} else {
					result += token;
				}
			} else {
				result += token;
			}
		}
		return result;
	}

	public Object clone() {
		return new ParamSql(this);
	}

	public void setType(int type) {
		// Only SQL_SELECT_FOR_UPDATE may be set from outside; any other code throws and leaves the
		// type unchanged.
		if (type == SqlType.SQL_SELECT_FOR_UPDATE) {
			this.type = type;
		} else {
			throw new RuntimeException(MessageManager.getMessage("GeneralDB.Error.InvalidParamSqlType"));
		}
	}

	public static interface Param extends Serializable {}

}
