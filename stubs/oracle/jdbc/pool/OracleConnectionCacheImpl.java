/*
 * Stand-in for the old Oracle connection cache behind com.zaldavan.sql.impl.OracleConnectionCache,
 * which no package registry serves any more. A small working cache: it opens connections to the
 * URL through DriverManager, never more than maxLimit at once, and takes a connection back when
 * the caller closes it. With scheme 3 (fixed, return null) a full cache answers null; otherwise
 * it waits. Built, not shipped.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

public class OracleConnectionCacheImpl {
    private static final int FIXED_RETURN_NULL_SCHEME = 3;

    private String url;
    private String user;
    private String password;
    private int maxLimit = 1;
    private int scheme = 1;
    private int active = 0;
    private final LinkedList idle = new LinkedList();

    public void setURL(String url) { this.url = url; }

    public void setUser(String user) { this.user = user; }

    public void setPassword(String password) { this.password = password; }

    public void setMaxLimit(int maxLimit) { this.maxLimit = maxLimit; }

    public void setCacheScheme(int scheme) { this.scheme = scheme; }

    public synchronized int getActiveSize() { return active; }

    public synchronized int getCacheSize() { return active + idle.size(); }

    public synchronized Connection getConnection() throws SQLException {
        while (idle.isEmpty() && active >= maxLimit) {
            if (scheme == FIXED_RETURN_NULL_SCHEME) return null;
            try {
                wait();
            } catch (InterruptedException e) {
                throw new SQLException("Interrupted while waiting for a connection");
            }
        }
        Connection physical = idle.isEmpty() ? DriverManager.getConnection(url, user, password)
                : (Connection) idle.removeFirst();
        active++;
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class[] { Connection.class }, new CachedConnection(physical));
    }

    public synchronized void close() throws SQLException {
        while (!idle.isEmpty()) ((Connection) idle.removeFirst()).close();
    }

    private synchronized void checkIn(Connection physical) {
        active--;
        idle.addLast(physical);
        notifyAll();
    }

    /** The caller's view of a cached connection: close() hands it back to the cache. */
    private class CachedConnection implements InvocationHandler {
        private final Connection physical;
        private boolean closed = false;

        CachedConnection(Connection physical) { this.physical = physical; }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("close")) {
                if (!closed) {
                    closed = true;
                    checkIn(physical);
                }
                return null;
            }
            if (name.equals("isClosed")) return Boolean.valueOf(closed || physical.isClosed());
            if (closed) throw new SQLException("Connection is closed");
            try {
                return method.invoke(physical, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }
}
