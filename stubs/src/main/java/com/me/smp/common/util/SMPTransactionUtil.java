// Stand-in for the host: a unit of work over one JDBC connection held for the current thread, written from the module's calls.
package com.me.smp.common.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * startTransaction opens a connection with auto-commit off and holds it for the thread until
 * commitTransaction or rollBackTransaction ends it. RelationalAPI hands out that connection on
 * this thread while the unit is open, so the work done meanwhile commits or rolls back with it.
 */
public class SMPTransactionUtil {
    private static final Logger LOGGER = Logger.getLogger("SMPLogger");
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final TransactionManager MANAGER = new ThreadTransactionManager();

    /** Begins a unit of work on this thread; null when one is already open here or no connection can be had. */
    public static TransactionManager startTransaction() {
        try {
            MANAGER.begin();
            return MANAGER;
        } catch (NotSupportedException | SystemException ex) {
            LOGGER.log(Level.WARNING, "Cannot begin a transaction", ex);
            return null;
        }
    }

    public static void commitTransaction(TransactionManager manager) throws Exception {
        manager.commit();
    }

    public static void rollBackTransaction(TransactionManager manager) throws Exception {
        manager.rollback();
    }

    /** The connection of the unit of work open on this thread, or null. */
    public static Connection getThreadConnection() {
        return CONNECTION.get();
    }

    private static class ThreadTransactionManager implements TransactionManager {

        @Override
        public void begin() throws NotSupportedException, SystemException {
            if (CONNECTION.get() != null) {
                throw new NotSupportedException("A transaction is already open on this thread");
            }
            try {
                Connection connection = RelationalAPI.getInstance().getConnection();
                connection.setAutoCommit(false);
                CONNECTION.set(connection);
            } catch (SQLException ex) {
                throw systemException("Cannot open the transaction's connection", ex);
            }
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            end(true);
        }

        @Override
        public void rollback() throws SystemException {
            end(false);
        }

        private void end(boolean commit) throws SystemException {
            Connection connection = CONNECTION.get();
            if (connection == null) {
                throw new IllegalStateException("No transaction is open on this thread");
            }
            CONNECTION.remove();
            try (Connection ended = connection) {
                if (commit) {
                    ended.commit();
                } else {
                    ended.rollback();
                }
            } catch (SQLException ex) {
                throw systemException(commit ? "Commit failed" : "Rollback failed", ex);
            }
        }

        @Override
        public int getStatus() {
            return CONNECTION.get() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
        }

        @Override
        public Transaction getTransaction() {
            throw new UnsupportedOperationException("Only begin, commit, rollback and getStatus are offered");
        }

        @Override
        public void resume(Transaction transaction) throws InvalidTransactionException {
            throw new UnsupportedOperationException("Only begin, commit, rollback and getStatus are offered");
        }

        @Override
        public void setRollbackOnly() {
            throw new UnsupportedOperationException("Only begin, commit, rollback and getStatus are offered");
        }

        @Override
        public void setTransactionTimeout(int seconds) {
            throw new UnsupportedOperationException("Only begin, commit, rollback and getStatus are offered");
        }

        @Override
        public Transaction suspend() {
            throw new UnsupportedOperationException("Only begin, commit, rollback and getStatus are offered");
        }

        private static SystemException systemException(String message, SQLException cause) {
            SystemException ex = new SystemException(message);
            ex.initCause(cause);
            return ex;
        }
    }
}
