package com.zaldavan.sql;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.client.HTTPSession;
import com.zaldavan.sql.dialect.Dialect;
import com.zaldavan.sql.impl.SqlDataProcessorAdapter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * 该类负责对客户端的应用程序提供直接的服务。<br>
 * <br>
 * 本类有两个主要的功能：<br>
 * <br>
 * 1、维护并管理与GeneralDB有关的连接池。<br>
 * 2、通过创建Session对应用程序提供数据库访问服务。<br>
 * 在提供2中的服务时，GeneralDB有不同的模式：<br>
 * <br>
 * 本地模式：在本地模式下，SqlDataProcessor和异常处理等由本地提供，这是默认的模式。顾名思义，
 * 本地模式就是说，所有的数据库访问都是在本地进行的。这也是通常的应用情况下所采用的方式。<br>
 *
 * http模式：在http模式下，SqlDataProcessor和异常处理（还有注册的其它插件）由远程的GeneralDB
 * 服务器提供，当执行时请求被由http协议发送到远程的服务器进行处理，本地的GeneralDB只从远程
 * 服务器接收SqlResult返回给应用程序。<br>
 *
 * httpzip模式：任何配置只指定gdb.remote，gdb.mode选项指定为httpzip时，系统自动识别成
 * httpzip模式的gdb。在这种模式下，客户端与服务器端的操作同上，但在传输中，适当地压缩以减少
 * 网络流量。
 */
public class GeneralDB {
    /** default platform */
	public static final String DB_PLATFORM_DEFAULT = "default";
    public static final SqlDataProcessor DEFAULT_PROCESSOR = new SqlDataProcessorAdapter();

    /** 与该GDB关联的连接池 */
    private ConnectionPool connectionPool = null;
    /** 日志级别 */
    protected int logLevel = LoggerLevel.LOG_EXCEPTION;
    /**
     * These values must match those returned by getGeneralDBMode and handled in createSession.
     */
    public static final int MODE_LOCAL = 1;
    public static final int MODE_HTTP = 2;
    public static final int MODE_HTTP_ZIP = 3;
    protected String name = null;
    protected String platform = DB_PLATFORM_DEFAULT;
    /** 默认是支持事务 */
    private boolean transactionSupport = true;
    protected int mode = MODE_LOCAL;
    protected String remoteURL = null;

    /**
     * 根据给定的名称获得数据库
     *
     * @param name
     *            名称
     */
    public static synchronized GeneralDB getGDB(String name) throws IOException, SQLException {
        // Locks on GeneralDB.class, and the factory then locks on its own class as well.
        return GeneralDBFactory.getGeneralDB(name);
    }

    /**
     * 辅助方法，获得某个sql语句的类型。
     *
     * @param sqlString
     *            要判断SQL语句
     * @see SqlType
     * @return SQL语句的类型
     */
    public static int getSqlType(String sqlString) {
        return SqlType.getSqlType(sqlString);
    }

    /**
     * 解析一个指定的Function获得ParamSql
     *
     * @param qlName
     *            该ParamSql的Key
     * @param funcNode
     *            Dom解析出来的Function.
     */
    public static ParamSql parseFunc(String qlName, Element funcNode) {
        return ParamSql.parseFunc(qlName, funcNode);
    }

    /**
     * 重置GeneralDB.它将关闭原有的GeneralDB所对应的连接池，然后创建新的连接池，在这个过程
     * 中，异常将被抛出，调用这必须处理这个意外情况。重置的方式可以改变数据库或者其相关的系统设置。
     *
     * @param name
     *            Gdb名称
     */
    public static void resetGDB(String name) throws FuncSqlException {
        GeneralDBFactory.resetGDB(name);
    }

    /**
     * 防止sql注入的一个简单检测，对参数中可能带来sql注入漏洞的特征字符遮盖
     *
     * @param input
     *            待检测的变量
     * @return String 如果有漏洞，返回遮盖后的合法字符串，没有则返回原字符串
     */
    public static String varcharValidate(String input) {
        return ParamSql.varcharValidate(input);
    }

    /**
     * 真正的该类的构造函数。
     *
     * @param name
     *            GeneralDB的名称
     * @param p
     *            GeneralDB的配置
     */
    protected GeneralDB(String name, Properties p) throws IOException, SQLException {
        // The name is assigned first because registerDialect and the default pool name both key on
        // it. A dialect that fails to load is only logged, and construction continues.
        this.name = name;
        registerDialect(name, p);
        initInternalLogger(p);
        String poolName = p.getProperty("pool.name");
        // With no pool.name, the pool shares the GDB's name, so one pool per GDB is the default.
        if (poolName == null) { // 未配置连接池名称时使用GeneralDB的名称
            poolName = name;
        }
        initConnectionPool(poolName);

        // The pool's configuration replaces the field's default of true, so transaction support
        // follows the pool and not this GDB.
        setTransactionSupport(ConnectionPoolFactory.isTransactionSupport(poolName));
        // A missing or unknown gdb.mode gives MODE_LOCAL. gdb.remote is read in every mode and may
        // stay null in local mode.
        mode = getGeneralDBMode(p.getProperty("gdb.mode"));
        remoteURL = p.getProperty("gdb.remote");
        platform = p.getProperty("db.platform", DB_PLATFORM_DEFAULT);
    }

    /**
     * 根据配置初始化一个连接池。
     *
     * @param name
     *            连接池的名称
     */
    private void initConnectionPool(String name) throws IOException, SQLException {
        connectionPool = ConnectionPoolFactory.getConnectionPool(name);
    }

    /**
     * 初始化内部日志信息
     */
    private void initInternalLogger(Properties p) {
        // Matching is case-insensitive. A missing or unrecognised log.level keeps the default
        // LOG_EXCEPTION.
        String level = p.getProperty("log.level");
        if (level != null) { // set level
            if (level.equalsIgnoreCase("debug"))
                logLevel = LoggerLevel.LOG_DEBUG;
            else if (level.equalsIgnoreCase("all"))
                logLevel = LoggerLevel.LOG_ALL;
            else if (level.equalsIgnoreCase("exception"))
                logLevel = LoggerLevel.LOG_EXCEPTION;
            else if (level.equalsIgnoreCase("sql"))
                logLevel = LoggerLevel.LOG_SQL;
        }
        String logName = p.getProperty("log.name");
        if (logName == null)
            logName = name + ".log";
    }

    // ///////////////////////////////////////////////////////////////////
    // /////////Entries to database access related method/////////////
    // ///////////////////////////////////////////////////////////////////

    /**
     * 数据库访问主要入口之一，它可以直接执行一个sql语句。
     *
     * @param sql
     *            ParamSql定义
     * @param param
     *           sql参数
     * @return 访问数据库后存储所有数据的SqlResult
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     */
    public SqlResult accessDatabase(ParamSql sql, Map param) throws SQLException, IOException, FuncSqlException {
        // Every accessDatabase overload creates a new Session per call, so no session state
        // carries over from one call to the next.
        Session session = createSession();
        return session.accessDatabase(sql, param);
    }

    /**
     * Hashtable implements Map, so an argument statically typed as Hashtable binds to this
     * overload at compile time and a Map-typed one binds to the Map version.
     */
    public SqlResult accessDatabase(ParamSql sql, Hashtable param) throws SQLException, IOException, FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(sql, param);
    }

    /**
     * 数据库访问主要入口之一，它可以直接执行一个sql语句。
     *
     * @param sql
     *            参数Sql定义
     * @param param
     *            sql参数
     * @param index
     *            当执行Query或Function时，指定要取出的数据的起始行。
     * @param count
     *            当执行Query或Function时，指定最多只能取出数据的数量。
     * @return 访问数据库后存储所有数据的SqlResult
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql ;SqlResult
     */
    public SqlResult accessDatabase(ParamSql sql, Map param, int index, int count) throws SQLException, IOException,
            FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(sql, param, index, count);
    }

    public SqlResult accessDatabase(ParamSql sql, Hashtable param, int index, int count) throws SQLException,
            IOException, FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(sql, param, index, count);
    }

    /**
     * 数据库访问主要入口之一，它可以直接执行一个sql语句。
     *
     * @param sql
     *            参数Sql定义
     * @param bean
     *            从SQL参数获取数据的Bean
     * @return 访问数据库后存储所有数据的SqlResult
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     */
    public SqlResult accessDatabase(ParamSql sql, Object bean) throws SQLException, IOException, FuncSqlException {
        // The parameter is an Object, so a Map argument reaches this bean overload only when its
        // static type is Object.
        Session session = createSession();
        return session.accessDatabase(sql, bean);
    }

    /**
     * 数据库访问主要入口之一，它可以直接执行一个sql语句。
     *
     * @param sql
     *            参数Sql定义
     * @param bean
     *            从SQL参数获取数据的Bean
     * @param index
     *            当执行Query或Function时，指定要取出的数据的起始行
     * @param count
     *            当执行Query或Function时，指定最多只能取出数据的数量
     * @return 访问数据库后存储所有数据的SqlResult
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     * @see SqlResult
     */
    public SqlResult accessDatabase(ParamSql sql, Object bean, int index, int count) throws SQLException, IOException,
            FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(sql, bean, index, count);
    }

    /**
     * 数据库访问主要入口之一，它可以直接执行一个sql语句。
     *
     * @param sqlString
     *            sql语句
     * @return 访问数据库后存储所有数据的SqlResult
     * @exception SQLException
     *                数据库访问错误
     */
    public SqlResult accessDatabase(String sqlString) throws FuncSqlException, SQLException, IOException {
        Session session = createSession();
        return session.accessDatabase(sqlString);
    }

    /**
     * 数据库访问主要入口之一，它可以直接执行一个sql语句。
     *
     * @param sqlString
     *            sql语句
     * @param fetchSize
     *            获取数据时使用的fetch size
     * @return 访问数据库后存储所有数据的SqlResult
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     */
    public SqlResult accessDatabase(String sqlString, int fetchSize) throws FuncSqlException, SQLException, IOException {
        // The int here is a fetch size. Adding a second int selects the index and count overload
        // further down instead.
        Session session = createSession();
        return session.accessDatabase(sqlString, fetchSize);
    }

    /**
     * 数据库访问主要入口之一，它可以指定一个sql语句名称。GeneralDB会根据这个名称自动
     * 从相应的ParamSql数据库中获取对应的ParamSql。
     *
     * @param funcname
     *            sql语句名称
     * @param param
     *            sql参数
     * @return 访问数据库后存储所有数据的SqlResult
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     * @see SqlResult
     */
    public SqlResult accessDatabase(String funcname, Map param) throws IOException, SQLException, FuncSqlException {
        // Here the string is a name to look up, whereas accessDatabase(String) with no parameters
        // treats its string as SQL text.
        Session session = createSession();
        return session.accessDatabase(funcname, param);
    }

    public SqlResult accessDatabase(String funcname, Hashtable param) throws IOException, SQLException,
            FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(funcname, param);
    }

    /**
     * 数据库访问主要入口之一，它可以指定一个sql语句名称。GeneralDB会根据这个名称自动
     * 从相应的ParamSql数据库中获取对应的ParamSql。
     *
     * @param functionSqlName
     *            名称ParamSql
     * @param param
     *            sql参数
     * @param index
     *            当执行Query或Function时，指定要取出的数据的起始行
     * @param count
     *            当执行Query或Function时，指定最多只能取出数据的数量。
     * @return 存储数据的SqlResult对象。
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     */
    public SqlResult accessDatabase(String functionSqlName, Map param, int index, int count) throws IOException,
            SQLException, FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(functionSqlName, param, index, count);
    }

    public SqlResult accessDatabase(String functionSqlName, Hashtable param, int index, int count) throws IOException,
            SQLException, FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(functionSqlName, param, index, count);
    }

    /**
     * 数据库访问主要入口之一，它可以指定一个sql语句名称。GeneralDB会根据这个名称自动
     * 从相应的ParamSql数据库中获取对应的ParamSql。
     *
     * @param sqlString
     *            sql语句的名称
     * @param index
     *            当执行Query时，指定要取出的数据的起始行
     * @param count
     *            当执行Query时，指定最多只能取出数据的数量
     * @return 存储数据的SqlResult对象
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     */
    public SqlResult accessDatabase(String sqlString, int index, int count) throws FuncSqlException, SQLException,
            IOException {
        Session session = createSession();
        return session.accessDatabase(sqlString, index, count);
    }

    /**
     * 数据库访问主要入口之一，它可以指定一个sql语句名称。GeneralDB会根据这个名称自动
     * 从相应的ParamSql数据库中获取对应的ParamSql。
     *
     * @param funcname
     *            sql语句的名称
     * @param bean
     *            从SQL参数获取数据的Bean
     * @return 存储数据的SqlResult对象
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     * @see SqlResult
     */
    public SqlResult accessDatabase(String funcname, Object bean) throws IOException, SQLException, FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(funcname, bean);
    }

    /**
     * 数据库访问主要入口之一，它可以指定一个sql语句名称。GeneralDB会根据这个名称自动
     * 从相应的ParamSql数据库中获取对应的ParamSql。
     *
     * @param functionSqlName
     *            sql语句的名称
     * @param bean
     *            从SQL参数获取数据的Bean
     * @param index
     *            当执行Query时，指定要取出的数据的起始行
     * @param count
     *            当执行Query时，指定最多只能取出数据的数量
     * @return 存储数据的SqlResult对象
     * @exception SQLException
     *                数据库访问错误
     * @see ParamSql
     * @see SqlResult
     */
    public SqlResult accessDatabase(String functionSqlName, Object bean, int index, int count) throws IOException,
            SQLException, FuncSqlException {
        Session session = createSession();
        return session.accessDatabase(functionSqlName, bean, index, count);
    }

    /**
     * 关闭连接池。关闭连接池将关闭连接池中的所有连接。
     */
    public void closeConnectionPool() {
        connectionPool.close();
    }

    /**
     * 提交事务。本类中不做任何操作。
     *
     * @exception SQLError
     *                数据库访问错误
     * @see Connection#commit
     */
    public void commit() throws SQLError {
    }

    /**
     * 根据当前模式创建Session，未知模式返回null。
     *
     * @return Session
     * @see Session
     * @see GeneralDB
     */
    public Session createSession() {
        // MODE_HTTP and MODE_HTTP_ZIP both build an HTTPSession. Its IOException is rethrown as
        // SQLError, which this method does not declare, so SQLError is unchecked here.
        switch (mode) {
        case MODE_LOCAL:
            return new Session(this);
        case MODE_HTTP:
        case MODE_HTTP_ZIP:

            try {
                return new HTTPSession(this);
            } catch (IOException e) {
                throw new SQLError(e.getMessage(), e);
            }

        }
        // This is reached only for a mode other than the three constants. The constructor never
        // sets such a mode, since getGeneralDBMode always returns one of them.
        return null;
    }

    /**
     * 对象被回收时关闭连接池。
     */
    protected void finalize() throws Throwable {
        // This runs only once the object is collected. An instance still held in
        // GeneralDBFactory's cache is never collected.
        closeConnectionPool();
    }

    /**
     * 从连接池取得一个连接。
     *
     * @return 取到的连接
     */
    public Connection getDBConnection() throws SQLException {
        // The pool may hand back null, and that null is passed on to the caller unchanged.
        Connection connection = connectionPool.getConnection();
        if (connection == null) {
            return null;
        }
        // Auto-commit is forced on only when transactions are supported. Otherwise the connection
        // keeps whatever state the pool gave it.
        if (transactionSupport) {
            connection.setAutoCommit(true);
        }
        return connection;
    }

    /**
     * 获取日志级别
     *
     * @return 日志级别
     */
    public int getLogLevel() {
        return logLevel;
    }

    /**
     * 根据指定的名称获取Function定义。
     *
     * @param funcName
     *            名称
     * @return 对应该名称的Function定义
     * @see ParamSql
     */
    public ParamSql getParamSql(String funcName) {
        // Definitions come from one shared factory instance, so a loadParamSql call on any GDB
        // changes what every GDB sees.
        return ParamSqlFactory.getInstance().getParamSql(funcName);
    }

    /**
     * 获取厂商特定的连接对象。本类直接返回传入的连接。
     *
     * @param conn
     * @return the <i>conn</i> argument unchanged
     */
    public Connection getVendorConnection(Connection conn) throws SQLException {
        return conn;
    }

    /**
     * 检测是否支持事务处理<br>
     */
    public boolean isTransactionSupport() {
        return transactionSupport;
    }

    /**
     * 对GeneralDB实例重新载入ParamSql数据库。如果有非法数据库配置文件将会抛出一个异常。
     *
     * @param xmlfn
     *            Xml文件名称
     * @see ParamSql
     */
    public synchronized void loadParamSql(String xmlfn) throws FuncSqlException {
        // This locks only this instance, so loads started through two different GDBs are not
        // serialised by it.
        ParamSqlFactory.getInstance().loadParamSql(xmlfn);
    }

    /**
     * 将一个连接重新归还给连接池。
     *
     * @param connection
     *            要归还的连接。
     */
    public void releaseDBConnection(Connection connection) {
        // A null connection is ignored, so callers can release in a finally block even when
        // getDBConnection returned null.
        if (connection != null) {
            connectionPool.free(connection);
        }
    }

    /**
     * 回滚事务。本类中不做任何操作。
     *
     * @exception SQLError
     *                数据库访问错误
     */
    public void rollback() throws SQLError {
    }

    public void setLogLevel(int level) {
        // Any value other than the four LoggerLevel constants is dropped and the current level
        // kept.
        if (level == LoggerLevel.LOG_EXCEPTION || level == LoggerLevel.LOG_SQL || level == LoggerLevel.LOG_ALL
                || level == LoggerLevel.LOG_DEBUG)
            logLevel = level;
    }

    /**
     * 设置是否支持事务.
     */
    public void setTransactionSupport(boolean transactionSupport) {
        this.transactionSupport = transactionSupport;
    }

    /**
     * 开始一个事务。本类中不做任何操作。
     *
     * @exception SQLError
     *                数据库访问错误
     * @see GeneralDB
     */
    public void start() throws SQLError {
    }

    /**
     * GeneralDB的名称
     *
     * @return GDB的名称
     * @see GeneralDB
     */
    public String getName() {
        return name;
    }

    /**
     * 获取GeneralDB服务器的URL
     *
     * @return GeneralDB服务器的URL，未配置时返回null
     * @see GeneralDB
     */
    public String getRemoteURL() {
        return remoteURL;
    }

    public int getMode() {
        return mode;
    }

    static void registerDialect(String name, Properties p) {
        String dialectClassName = p.getProperty("db.dialect");

        // A blank or whitespace-only db.dialect counts as not configured.
        if (dialectClassName != null && !dialectClassName.trim().equals("")) {
            try {
                // The class needs a public no-argument constructor. Any failure, including a class
                // that is not a Dialect, ends up in the warning below.
                Class dialectClass = Class.forName(dialectClassName);
                Dialect dialect = (Dialect) dialectClass.newInstance();
                ConfigurationManager.registerDialect(name, dialect);
            } catch (Exception e) {
                Logger.getLogger(GeneralDB.class).warn(
                        "Can not load dialect: ["
                                + dialectClassName
                                + "] for exception: " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Comparison is case-insensitive, so "HTTPZIP" gives 3. Null and unrecognised strings give
     * MODE_LOCAL.
     */
    public static int getGeneralDBMode(String mode) {
        if (mode == null)
            return MODE_LOCAL;
        if (mode.equalsIgnoreCase("local"))
            return MODE_LOCAL;
        if (mode.equalsIgnoreCase("http"))
            return MODE_HTTP;
        if (mode.equalsIgnoreCase("httpzip"))
            return MODE_HTTP_ZIP;
        return MODE_LOCAL;
    }

    public String getPlatform() {
        return this.platform;
    }
}
