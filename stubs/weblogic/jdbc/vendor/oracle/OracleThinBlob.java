/*
 * Stand-in for WebLogic's Oracle BLOB wrapper, which no package registry serves. It carries only
 * the member that OracleThinSelectForUpdateStmtExecutor calls; it is built, not shipped.
 */
package weblogic.jdbc.vendor.oracle;

import java.io.OutputStream;
import java.sql.SQLException;

public interface OracleThinBlob {
    OutputStream getBinaryOutputStream() throws SQLException;
}
