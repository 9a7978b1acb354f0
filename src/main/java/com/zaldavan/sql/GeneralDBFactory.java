package com.zaldavan.sql;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.util.MessageManager;
import com.zaldavan.system.Configuration;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;

public class GeneralDBFactory {
    private static Logger logger = Logger.getLogger(GeneralDBFactory.class);

    private static Hashtable gdbList = new Hashtable();

    /**
     * Instances are cached by name. The class-wide lock keeps concurrent first calls from building
     * two instances for the same name.
     */
    public synchronized static GeneralDB getGeneralDB(String name) throws IOException, SQLException {
        if (gdbList.containsKey(name))
            return (GeneralDB) gdbList.get(name);

        // A "gdb.<name>" entry makes the name an alias. Both names then cache the same instance
        // and share one pool, and alias chains must not loop, or this recursion never ends.
        String aliasName = Configuration.getProperty("gdb." + name);
        if (aliasName != null) {
            logger.info(MessageManager.getMessage("GeneralDB.Info.AliasInfo", new Object[] { name, aliasName }));
            GeneralDB aliasGdb = getGeneralDB(aliasName);
            gdbList.put(name, aliasGdb);
            return aliasGdb;
        }

        Properties p = ConfigurationManager.getConfiguration(name);
        GeneralDB gdb = new GeneralDB(name, p);
        gdbList.put(name, gdb);
        return gdb;
    }

    /**
     * Only names already fetched can be reset. The old pool is closed before a replacement is
     * built, and any failure comes back wrapped in FuncSqlException. The class-wide lock that
     * getGeneralDB takes keeps other threads from fetching or resetting the name meanwhile.
     */
    synchronized static void resetGDB(String name) throws FuncSqlException {
        try {
            if (!gdbList.containsKey(name))
                throw new FuncSqlException(MessageManager.getMessage("GeneralDB.Error.GdbIsNotExists",
                        new Object[] { name }));

            GeneralDB tmpgdb = (GeneralDB) gdbList.get(name);
            tmpgdb.closeConnectionPool();
            // drop every cached entry of the old instance, aliases included, so that a new one is created
            gdbList.values().removeAll(Collections.singleton(tmpgdb));
            ConfigurationManager.clearConfigurations();
            // With the entry removed, this rereads the configuration and builds a new instance.
            tmpgdb = getGeneralDB(name);
            gdbList.put(name, tmpgdb);
        } catch (Exception e) {
            throw new FuncSqlException(MessageManager.getMessage("GeneralDB.Error.ExceptionWhenResetGDB",
                    new Object[] { name, e.toString() }), e);
        }
    }
}
