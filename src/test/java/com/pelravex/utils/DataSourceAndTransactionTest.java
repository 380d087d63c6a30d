/*
 * Checks that TransactionUtils binds a global transaction ID to per-service connections, that a
 * commit keeps and a rollback drops a row written through such a connection, and how lookups by
 * unknown names fail. The table is created once, before any test, through a pooled connection. The
 * transaction test writes ID 1 under a committed transaction and ID 2 under a rolled-back one. It
 * then reads the table through its own pooled connection of "defaultDataSource" and expects
 * exactly [1]. Unknown names give null from ServiceUtils and an exception from PersistentUtils and
 * ResourceUtils.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.pelravex.common.exception.PersistentServiceNotAvailableException;
import com.pelravex.common.server.PersistentEntityService;
import com.pelravex.db.exception.DataSourceNotAvailableException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Data sources, services and transactions of the Service bundle, over H2. */
public class DataSourceAndTransactionTest {

    /**
     * Service name passed to TransactionUtils.getService in both transactions.
     */
    private static final String SERVICE = "PersistentEntityService";

    @BeforeClass
    public static void createTable() throws Exception {
        try (Connection connection = ResourceUtils.getPooledDbConnection();
             Statement statement = connection.createStatement()) {
            // IF NOT EXISTS lets the statement succeed when the table is already there.
            statement.execute("CREATE TABLE IF NOT EXISTS PRUEBA_TRANSACCION (ID INT PRIMARY KEY)");
        }
    }

    private static void insert(PersistentEntityService service, int id) throws Exception {
        // Writes through the connection of the service's transaction ID, not a fresh pooled one,
        // so the row belongs to that global transaction and is kept or dropped with it.
        try (PreparedStatement insert = service.getTransactionId().getConnection()
                .prepareStatement("INSERT INTO PRUEBA_TRANSACCION (ID) VALUES (?)")) {
            insert.setInt(1, id);
            insert.executeUpdate();
        }
    }

    @Test
    public void commitKeepsRowAndRollbackDropsIt() throws Exception {
        Long committed = TransactionUtils.initGlobalTransaction();
        PersistentEntityService service = TransactionUtils.getService(committed, SERVICE);
        insert(service, 1);
        // A second lookup of the same name under the same transaction reaches the very same
        // transaction ID object, checked by identity.
        assertSame(service.getTransactionId(), TransactionUtils.getService(committed, SERVICE).getTransactionId());
        TransactionUtils.commitGlobalTransaction(committed);
        // A finished global transaction is forgotten, so its ID can no longer reach it
        assertNull(TransactionUtils.globalTransactions.get(committed));

        Long rolledBack = TransactionUtils.initGlobalTransaction();
        // Names the data source explicitly: the same one the final read opens.
        insert(TransactionUtils.getService(rolledBack, SERVICE, "defaultDataSource"), 2);
        TransactionUtils.rollbackGlobalTransaction(rolledBack);

        List<Integer> ids = new ArrayList<Integer>();
        try (Connection connection = ResourceUtils.getPooledDbConnection("defaultDataSource");
             ResultSet rows = connection.createStatement().executeQuery("SELECT ID FROM PRUEBA_TRANSACCION")) {
            while (rows.next()) {
                ids.add(rows.getInt(1));
            }
        }
        // Only ID 1 remains because ID 2 was inserted in the rolled-back transaction.
        assertEquals(Arrays.asList(1), ids);
        // The resolver found by name and the one found by the no-argument data source must be the
        // same instance.
        assertSame(ServiceUtils.getQueryResolver("defaultDataSource"), ServiceUtils.getQueryResolver(ResourceUtils.getDataSource()));
    }

    @Test
    public void reportsUnknownNames() throws Exception {
        assertNull(ServiceUtils.getService("ServicioInexistente"));
        assertNull(ServiceUtils.getQueryResolver("origenInexistente"));
        try {
            PersistentUtils.getService("ServicioInexistente");
            fail();
        } catch (PersistentServiceNotAvailableException expected) {
        }
        try {
            ResourceUtils.getDataSource("origenInexistente");
            fail();
        } catch (DataSourceNotAvailableException expected) {
        }
    }
}
