/*
 * Stand-in for the remote GeneralDB server that HTTPSession (gdb.mode=http or httpzip) and
 * HttpAgent send their messages to. That server is not part of this project and can't be had;
 * this one does the real work through the project's own classes, on local-mode GeneralDBs of its
 * own settings (conf.directory). A request on a path ending in "zip" gets a gzipped reply, for
 * httpzip clients. Built, not shipped.
 *
 *   java -cp <class path> -Dconf.directory=stubs/gdbserver/conf/ gdbserver.GeneralDBServer <port>
 */
package gdbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zaldavan.sql.GeneralDB;
import com.zaldavan.sql.ParamSql;
import com.zaldavan.sql.SqlResult;
import com.zaldavan.sql.client.HTTPSession;
import com.zaldavan.sql.client.HttpAgent;
import com.zaldavan.util.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

public class GeneralDBServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new GeneralDBServer());
        server.start();
        System.out.println("GeneralDB server listening on 127.0.0.1:" + port);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Message reply = new Message();
        try {
            Message request = Message.unpack(exchange.getRequestBody());
            if (request.get(1) instanceof ParamSql) {
                SqlResult result = session(request);
                reply.add(HTTPSession.OK);
                reply.add(result);
            } else
                agent(request, reply);
        } catch (SQLException e) {
            reply = error(HTTPSession.SQL_EXCEPTION, e);
        } catch (IOException e) {
            reply = error(HTTPSession.IO_EXCEPTION, e);
        } catch (Throwable t) {
            reply = error(HTTPSession.OTHER_EXCEPTION, t);
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        if (exchange.getRequestURI().getPath().endsWith("zip"))
            out = new GZIPOutputStream(out);
        out.write(reply.pack());
        out.close();
    }

    /** An HTTPSession request: [gdb name, ParamSql, Hashtable params, index, count]. */
    private SqlResult session(Message request) throws Exception {
        GeneralDB gdb = GeneralDB.getGDB((String) request.get(0));
        return gdb.accessDatabase((ParamSql) request.get(1), (Hashtable) request.get(2),
                ((Integer) request.get(3)).intValue(), ((Integer) request.get(4)).intValue());
    }

    /**
     * An HttpAgent request: [db name, OPER_ACCESS, sql text, name, value, ...] or
     * [db name, OPER_LOAD_SQL, xml file name].
     */
    private void agent(Message request, Message reply) throws Exception {
        GeneralDB gdb = GeneralDB.getGDB((String) request.get(0));
        if (((Integer) request.get(1)).intValue() == HttpAgent.OPER_LOAD_SQL) {
            gdb.loadParamSql((String) request.get(2));
            reply.add(HttpAgent.OK);
            return;
        }
        Hashtable params = new Hashtable();
        for (int i = 3; i + 1 < request.size(); i += 2)
            params.put(request.get(i), request.get(i + 1));
        SqlResult result = gdb.accessDatabase(new ParamSql((String) request.get(2)), params);
        reply.add(HttpAgent.OK);
        if (result == null || result.getColumnCount() == 0) { // CREATE, or an update with no rows
            reply.add(null);
            return;
        }
        reply.add(result.getRowData());
        reply.add(result.getColumnNames());
    }

    private static Message error(int status, Throwable t) {
        Message reply = new Message();
        reply.add(status);
        reply.add(t.getMessage());
        return reply;
    }
}
