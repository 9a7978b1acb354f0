/*
 * Loads SQL definitions from XML files into ParamSql objects and hands them out from a cache keyed
 * by function name and platform. On a cache miss, getParamSql guesses candidate file names from
 * the function name and loads them one at a time until the wanted key appears. Loading reads the
 * function elements nested two levels under an SQL root, from a configured directory or from the
 * classpath. Each loaded file is recorded, so it is parsed only once per factory.
 */
package com.zaldavan.sql;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.util.MessageManager;
import com.zaldavan.sql.util.StringHelper;
import com.zaldavan.system.Configuration;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;


public class ParamSqlFactory {

	private static ParamSqlFactory instance = null;

	public ParamSqlFactory() {
	}

	public static ParamSqlFactory getInstance() {
		// The first check skips the lock once an instance exists; createParamSqlFactory checks
		// again while holding the class lock, so only the first of several callers that saw null
		// assigns an instance.
		if (instance == null) {
			createParamSqlFactory();
		}
		return instance;
	}

	private static synchronized void createParamSqlFactory() {
		if (instance == null) {
			instance = new ParamSqlFactory();
		}
	}

	Logger logger = Logger.getLogger("ParamSqlFactory");

	/**
	 * Cache from <mode>_<function>_<platform> keys to parsed statements; a later file that defines
	 * the same key replaces the earlier entry.
	 */
	private Hashtable paramSql = new Hashtable();

	public ParamSql getParamSql(String funcName) {
		// Uses the default platform, which also covers function elements that have no platform
		// attribute.
		return getParamSql(funcName, "default");
	}

	public ParamSql getParamSql(String funcName, String platform) {
		String sqlName = getInnerSqlName(funcName, platform);
		ParamSql sql = (ParamSql) paramSql.get(sqlName);

		if (sql == null) {
			// If no candidate file defines the key, sql stays null and null is returned; files
			// that were not found are not recorded, so a later miss searches for them again.
			List daoFileNames = guessDaoXmlFileName(funcName);
			for (int i = 0; i < daoFileNames.size(); i++) {
				try {
					loadParamSql((String) daoFileNames.get(i));

					sql = (ParamSql) paramSql.get(sqlName);
					if (sql != null) {
						return sql;
					}
				} catch (FuncSqlException ex) {
					// a file that is missing is passed over; one that fails to parse is reported
					if (ex.getCause() != null) throw ex;
				}
			}
			return sql;
		} else {
			return sql;
		}
	}

	private String getInnerSqlName(String funcName, String platform) {
		return funcName + "_" + platform;
	}

	// candidate XML file names, most specific first
	private List guessDaoXmlFileName(String funcName) {
		// For example, pkg.sub.OrderDao_find has the class part pkg.sub.OrderDao, and because each
		// add goes to the front the list ends as pkg/sub/SQL_OrderDao.xml, SQL_OrderDao.xml,
		// pkg/sub/OrderDao.xml, OrderDao.xml, SQL_pkg.sub.OrderDao.xml, pkg.sub.OrderDao.xml.
		ArrayList list = new ArrayList();
		if (funcName == null)
			return list;
		int underLinePos = funcName.lastIndexOf("_");
		String fullClassName = funcName;
		if (underLinePos > 0)
			fullClassName = funcName.substring(0, underLinePos);

		list.add(0, fullClassName + ".xml");
		list.add(0, "SQL_" + fullClassName + ".xml");

		int lastDotPos = funcName.lastIndexOf(".");
		// The upper bound skips a dot that lies after the underscore, in the function part.
		if (lastDotPos > 0 && lastDotPos <= fullClassName.length()) {
			String className = fullClassName.substring(lastDotPos + 1);
			String packageName = fullClassName.substring(0, lastDotPos);
			list.add(0, className + ".xml");
			list.add(0,StringHelper.replaceString(packageName + ".", ".", "/")+ className + ".xml");
			list.add(0, "SQL_" + className + ".xml");
			list.add(0,StringHelper.replaceString(packageName + ".", ".", "/")+ "SQL_" + className + ".xml");
		}

		return list;
	}

	public synchronized void loadParamSql(String xmlFileName) throws
			FuncSqlException {
		// A file already recorded is not parsed again, even if it does not define the key now
		// being sought.
		Object obj = paramSqlXmlFN.get(xmlFileName);
		if (obj != null) {
			return;
		}

		DocumentBuilderFactory docBuilderFactory = null;
		DocumentBuilder docBuilder = null;
		Document doc = null;
		Node root;
		StringBuffer msg = null;
		URL url = null;

		// The directory is joined to the file name with no separator added, so sql.directory must
		// end with its own separator; if the property is unset or the file is absent, the
		// classpath root is searched instead.
		String sqlDir = Configuration.getProperty("sql.directory");
		if (sqlDir != null) {
			File fp = new File(sqlDir + xmlFileName);
			if (fp.exists()) {
				try {
					url = fp.toURL();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			} else {
				url = null;
			}
		}

		if (url == null) {
			url = ParamSqlFactory.class.getResource("/" + xmlFileName);
		}

		if (url == null) {
			throw new FuncSqlException(
					MessageManager.getMessage("GeneralDB.Error.XMLSqlFileNotFound",
							new Object[] {
							xmlFileName, sqlDir}));
		}

		try {
			logger.info(MessageManager.getMessage(
					"GeneralDB.Info.ParsingXMLSqlFile", new Object[] {url}));
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setValidating(false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(url.toString());
			root = doc.getDocumentElement();
			// Any root name other than SQL, ignoring case, is rejected; the wrapping below keeps
			// the cause, so getParamSql rethrows the error.
			if (!root.getNodeName().toUpperCase().equals("SQL")) {
				msg = new StringBuffer();
				msg.append("Error=Invalid xml file [").append(xmlFileName).append(
						"]!");
				throw new SAXException(msg.toString());
			}

			NodeList modeNodes = root.getChildNodes();
			int len = modeNodes.getLength();
			Node modeNode = null;
			Node node;
			String functionalSqlName = null;

			// Each element under the root is a mode, and each element under a mode is one
			// function, stored under <mode>_<function>_<platform>.
			for (int i = 0; i < len; i++)
			{
				modeNode = modeNodes.item(i);
				if (modeNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				NodeList funcNodes = modeNode.getChildNodes();

				String modeName = modeNode.getNodeName();

				for (int j = 0; j < funcNodes.getLength(); j++) {
					node = funcNodes.item(j);
					if (node.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}

					functionalSqlName = modeName + "_" + node.getNodeName();

					String platform = ((Element) node).getAttribute("platform");
					if (platform == null || platform.equals("")) {
						platform = "default";
					}
					functionalSqlName = getInnerSqlName(functionalSqlName,
							platform);

					paramSql.put(functionalSqlName,
							ParamSql.parseFunc(functionalSqlName, (Element) node));
				}
			}
		} catch (Exception e) {
			// Statements parsed before a failure stay in the cache, but the file is not marked as
			// loaded, so the next lookup parses it again.
			throw new FuncSqlException(e.toString(), e);
		}

		// Marks the file as loaded; the check at the start of this method only tests whether the
		// entry exists.
		int[] loadCount = (int[]) paramSqlXmlFN.get(xmlFileName);
		if (loadCount == null) {
			loadCount = new int[1];
			loadCount[0] = 1;
		} else {
			loadCount[0]++;
		}
		paramSqlXmlFN.put(xmlFileName, loadCount);
		logger.info(MessageManager.getMessage("GeneralDB.Info.XMLSqlFileLoaded",
				new Object[] {url}));
	}

	private Hashtable paramSqlXmlFN = new Hashtable();

}
