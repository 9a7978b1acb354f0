/*
 * Runs database requests for a Session over HTTP. accessDatabase packs the owner's name, the
 * ParamSql, a Hashtable copy of the parameters, index and count into a Message. It posts that
 * Message to the owner's remote URL and turns the reply's status code into a result or an
 * exception. sendRecv picks the transport through invokeRemote, either URLConnection or commons
 * HttpClient. On a failure it flips a static flag shared by every session, so whichever transport
 * last worked stays in use for later calls.
 */
package com.zaldavan.sql.client;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.FuncSqlException;
import com.zaldavan.sql.GeneralDB;
import com.zaldavan.sql.ParamSql;
import com.zaldavan.sql.Session;
import com.zaldavan.sql.SqlResult;
import com.zaldavan.util.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

public class HTTPSession extends Session {
    /**
     * Status codes the server puts as element 0 of a reply; element 1 then holds the result or the
     * error text.
     */
    public static final int OK = 0;

    public static final int SQL_EXCEPTION = -1;

    public static final int IO_EXCEPTION = -2;

    public static final int OTHER_EXCEPTION = -3;

    URL host = null;

    Logger logger = Logger.getLogger(HTTPSession.class);

    /* If the remote call fails with the current connection class, the other one
     * (URLConnection or commons HttpClient) is tried instead. */
    private static boolean usingURLConnection = true;

    /**
     * Cached outcome of the class lookup in findHttpClient; null until the first lookup, then
     * shared by all sessions.
     */
    private static Boolean hasHttpClient = null;

    public HTTPSession(GeneralDB owner) throws IOException {
        super(owner);
        // The URL is parsed once here, so a malformed remote URL fails construction with
        // MalformedURLException, which is an IOException.
        host = new URL(owner.getRemoteURL());
    }

    public SqlResult accessDatabase(ParamSql sql, Map param, int index, int count) throws SQLException, IOException,
            FuncSqlException {

        Message msg = new Message();
        msg.add(getOwner().getName());
        // Transfer a ParamSql object to the server side.
        msg.add(sql);
        // Hashtable.put throws NullPointerException on a null key or value, so a parameter mapped
        // to null fails in mapToHash before anything is sent.
        msg.add(mapToHash(param));
        msg.add(index);
        msg.add(count);

        msg = sendRecv(msg);

        // Any code other than the three handled ones, OTHER_EXCEPTION included, ends in a
        // RuntimeException carrying the reply's text; an OK reply may carry null, which is passed
        // back as is.
        switch (((Integer) msg.get(0)).intValue()) {
        case IO_EXCEPTION:
            throw new IOException(msg.get(1) + "");
        case SQL_EXCEPTION:
            throw new SQLException(msg.get(1) + "");
        case OK:
            Object rt = msg.get(1);
            if (rt == null) {
                return null;
            }
            return (SqlResult) rt;
        default:
            throw new RuntimeException(msg.get(1) + "");
        }
    }

    private Hashtable mapToHash(Map param) {
        Hashtable hash = new Hashtable();
        // A null map fails here at keySet.
        Iterator iter = param.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object value = param.get(key);
            hash.put(key, value);
        }
        return hash;

    }

    private Message sendRecv(Message msg) throws IOException {
        try {
            return invokeRemote(msg);
        } catch (Exception e) {
            /* Switch between URLConnection and commons HttpClient. */
            usingURLConnection = !usingURLConnection;
            try {
                return invokeRemote(msg);
            } catch (Exception ex) {
                // Switch back to the previously used class.
                usingURLConnection = !usingURLConnection;

                // The error reported is the first transport's failure, not the retry's, and its
                // stack trace is copied over.
                IOException ioe = new IOException(e.getMessage());
                ioe.setStackTrace(e.getStackTrace());
                throw ioe;
            }
        }
    }

    private Message invokeRemote(Message msg) throws IOException {
        if (usingURLConnection) {
            return sendRecvByURLConnection(msg);
        } else if (findHttpClient()) {
            return sendRecvByHttpClient(msg);
        } else {
            // This throw lets sendRecv fall back to the other transport when HttpClient is
            // selected but not on the classpath.
            throw new IOException("Can not invoke remote [usingURLConnection=" + usingURLConnection + ", httpClient="
                    + findHttpClient() + "]");
        }
    }

    private boolean findHttpClient() {
        if (hasHttpClient != null) {
            return hasHttpClient.booleanValue();
        }

        boolean httpClient = false;
        try {
            // Any Exception from the lookup, such as ClassNotFoundException, counts as the library
            // being absent.
            Class.forName("org.apache.commons.httpclient.HttpClient");
            httpClient = true;
        } catch (Exception e) {
            httpClient = false;
        }

        hasHttpClient = new Boolean(httpClient);
        return httpClient;
    }

    private Message sendRecvByURLConnection(Message msg) throws IOException {
        URLConnection conn = host.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.connect();
        OutputStream out = conn.getOutputStream();

        // Both transports pack the message with GBK encoding.
        msg.setEncoding("GBK");
        out.write(msg.pack());
        out.flush();
        out.close();

        InputStream in = conn.getInputStream();
        // In httpzip mode, the response body is read through gunzip.
        if (getOwner().getMode() == GeneralDB.MODE_HTTP_ZIP) {
            in = new GZIPInputStream(in);
        }

        // In zip mode only the response is gunzipped; the request body is written uncompressed.
        return Message.unpack(in);
    }

    private Message sendRecvByHttpClient(Message msg) throws IOException {
        // A new client is built for every call, so none is reused across requests.
        HttpClient client = new HttpClient();
        // Obtain content from sent message.
        PostMethod httppost = new PostMethod(host.toString());
        msg.setEncoding("GBK");
        httppost.setRequestEntity(new ByteArrayRequestEntity(msg.pack()));
        // Set chunked encoding.
        httppost.setContentChunked(true);
        try {
            // Execute http-post method.
            client.executeMethod(httppost);
            // Obtain response information
            if (httppost.getStatusCode() == HttpStatus.SC_OK) {
                // The body is unpacked into a Message here, inside the try, before finally
                // releases the connection.
                InputStream in = httppost.getResponseBodyAsStream();
                if (getOwner().getMode() == GeneralDB.MODE_HTTP_ZIP) {
                    in = new GZIPInputStream(in);
                }
                return Message.unpack(in);
            } else {
                System.out.println("Unexpected failure: " + httppost.getStatusLine().toString());
                // A non-200 status throws, so sendRecv retries with the other transport.
                throw new IOException("Unexpected failure: " + httppost.getStatusLine().toString());
            }
        } finally {
            // Release connection.
            httppost.releaseConnection();
        }
    }
}
