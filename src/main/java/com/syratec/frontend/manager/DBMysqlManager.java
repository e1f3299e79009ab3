/*
 * Runs MySQL updates and selects for the whole process through one shared Tomcat JDBC pool and a
 * Spring JdbcTemplate, retrying failed calls. All fields are static, so every caller of instance()
 * uses the same pool, and setDataSource must run before any query method because it builds the
 * template from that pool. Each query method builds a parameter-filled copy of the SQL through
 * FEManager only for logging, then tries up to ConfManager's retry count. On vendor error 1290 it
 * purges the pool and cycles one fresh connection; concurrency and resource failures are logged
 * and retried; any other exception ends the call.
 */
package com.syratec.frontend.manager;

import com.syratec.frontend.db.DBResultModel;
import com.syratec.frontend.db.tables.IntMysqlRowMapper;
import com.syratec.frontend.db.tables.StringMysqlRowMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.UncategorizedDataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.JdbcUtils;

public class DBMysqlManager {
    /**
     * Volatile so that double-checked locking in instance() never lets another thread see a
     * half-built object.
     */
    private static volatile DBMysqlManager dbManager = null;
    private final static Logger logger = LoggerFactory.getLogger(DBMysqlManager.class);
    /**
     * Null until setDataSource runs; mysqlGetConnection returns null while it is unset.
     */
    private static DataSource dbcp = null;
    private static DataSourceTransactionManager txnManager = null;
    private static JdbcTemplate jdbcTemplate = null;

    private DBMysqlManager() {
    }

    /**
     * Builds one warn-level line from root cause, most specific cause and message, and returns it
     * so mysqlExecute can carry the text back in its error result.
     */
    public String printException(DataAccessException ex) {
        String errorMsg = "DB Exception root cause [" +
                ex.getRootCause() + "]" + " specific cause [" +
                ex.getMostSpecificCause() + "]" +
                " error message [" + ex.getMessage() + "] ";
        logger.warn(errorMsg);
        return errorMsg;
    }

    /**
     * Walks the SQLException's iterable chain, which yields the exception, its causes and any
     * chained next exceptions, and logs each SQLException found with its state, vendor code and
     * causes. errorMsg is reassigned on every match, so the returned text describes only the last
     * SQLException in the chain.
     */
    public String printSQLException(SQLException ex) {
        int lvl = 0;
        String errorMsg = "";
        for (Throwable e : ex) {
            if (e instanceof SQLException) {
                errorMsg = "DB SQLException SQLState ["
                        + ((SQLException) e).getSQLState() + "]" +
                        " error code [" +
                        ((SQLException) e).getErrorCode() + "]" +
                        " message [" + e.getMessage() + "] ";
                Throwable t = e.getCause();
                // lvl is never reset between entries, so at most 1024 cause lines are appended
                // across the whole chain, which also stops a cyclic cause chain from looping
                // forever.
                while(t != null && lvl++ < 1024) {
                    errorMsg += "\nDB SQLException cause [" + t + "]";
                    t = t.getCause();
                }
                logger.warn(errorMsg);
            }
        }
        return errorMsg;
    }

    /**
     * Forces the pool to open a connection by running a trivial SELECT through the normal retry
     * path; the result is discarded, and setDataSource must already have run.
     */
    public void initConnectionPool() {
        logger.debug("initConnectionPool");
        RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
        mysqlExecSelectOneRow("SELECT 1 ", null, rowMapper);
    }

    /**
     * Rebuilds the template and transaction manager each time, so both always point at the pool
     * passed in here.
     */
    public void setDataSource(DataSource basicDataSource) {
        logger.debug("DBMysqlManager setDataSource");
        dbcp = basicDataSource;
        jdbcTemplate = new JdbcTemplate(dbcp);
        txnManager = new DataSourceTransactionManager();
        txnManager.setDataSource(dbcp);
    }

    public static DBMysqlManager instance() {
        if(dbManager == null) {
            synchronized (DBMysqlManager.class) {
                if(dbManager == null) {
                    dbManager = new DBMysqlManager();
                }
            }
        }
        return dbManager;
    }

    /**
     * Borrows a connection and logs how long the pool took; on SQLException it logs the chain and
     * returns null, so callers must handle a null connection.
     */
    public Connection mysqlGetConnection() {
        if (dbcp == null) return null;
        Connection connection = null;
        try {
            long startTime = System.nanoTime();
            connection = dbcp.getConnection();
            long endTime = System.nanoTime();
            if (logger.isInfoEnabled()) {
                logger.info("mysqlGetConnection took time in ms:" + ((endTime - startTime) / 1000000));
            }
        }
        catch (SQLException ex) {
            printSQLException(ex);
        }
        return connection;
    }

    /*Mysql Execute String Command */
    public DBResultModel mysqlExecute(String query, Object[] params) {
        // An empty query is rejected before any database work, with no retry.
        if(query == null || query.isEmpty()) return new DBResultModel(ExceptionManager.NVOIP_DB_ERROR, "Invalid Query");
        long startTime = System.nanoTime();
        long endTime = 0;
        // The formatted copy is only logged; the template receives the raw query and binds params
        // as placeholders.
        String formattedQuery = FEManager.instance().sqlParamsFormat(query,params);
        int response = -1;
        if (logger.isInfoEnabled()) {
            logger.info("PBQuery [" + formattedQuery + "]");
        }
        // If the configured retry count is zero or less the loop never runs and the call goes
        // straight to the max-retries error.
        for(int i=0; i < ConfManager.instance().getDBMaxRetry(); i++) {
            try {
                startTime = System.nanoTime();
                response = jdbcTemplate.update(query, params);
                endTime = System.nanoTime();
                // Zero affected rows is reported as not found and is not retried.
                if (response == 0) {
                    return new DBResultModel(ExceptionManager.NVOIP_NOT_FOUND_IN_DB,
                            "Nothing to update");
                }
                else {
                    if (logger.isInfoEnabled()) {
                        logger.info("PBQuery {" + response + "}(" + (endTime - startTime) / 1000000 + "msec)");
                    }
                    return new DBResultModel(ExceptionManager.NVOIP_NO_ERROR,"SUCCESS");
                }
            } catch (UncategorizedDataAccessException dae) {
                // The code treats vendor error code 1290 as a stale connection, as its log line
                // says.
                if (dae.getCause() instanceof SQLException && ((SQLException) dae.getCause()).getErrorCode() == 1290) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Staled connection detected, connection pool cleaning initiated");
                    }
                    // Purging drops the pool's connections; borrowing and closing one afterwards
                    // opens a new connection and returns it to the pool before the loop retries.
                    dbcp.getPool().purge();
                    JdbcUtils.closeConnection(mysqlGetConnection());
                }
                else {
                    printException(dae);
                }
            } catch (ConcurrencyFailureException dae) {
                printException(dae);
            } catch (DataAccessResourceFailureException dae) {
                printException(dae);
            } catch (Exception ex) {
                // Any other exception stops retrying, and its message becomes the error text of
                // the returned result.
                String msg = printException((DataAccessException) ex);
                endTime = System.nanoTime();
                logger.warn("PBQuery Error (" + ((endTime - startTime) / 1000000) + "msec)");
                return new DBResultModel(ExceptionManager.NVOIP_DB_ERROR, msg);
            }
        }
        // startTime was reset on the last attempt, so the logged time covers only that attempt.
        endTime = System.nanoTime();
        logger.warn("PBQuery Error retries (" + (endTime - startTime) / 1000000 + "msec)");
        return new DBResultModel(ExceptionManager.NVOIP_DB_ERROR, "max retries reached");
    }

    /**
     * Returns the single mapped row, or null when there is no row, the query is empty, an error
     * ends the call or the retries run out, so callers cannot tell "not found" from failure.
     */
    public <T> T mysqlExecSelectOneRow(String query, Object [] params, RowMapper<T> rowMapper) {
        T response;
        if(query == null || query.isEmpty()) {
            logger.warn("The query is empty in select one row ");
            return null;
        }
        long startTime = System.nanoTime();
        String formattedQuery = FEManager.instance().sqlParamsFormat(query,params);
        long endTime = System.nanoTime();
        if (logger.isDebugEnabled()) {
            logger.debug("debug printing took time in ms:" + ((endTime - startTime) / 1000000));
        }
        List<T> list = null;
        if (logger.isInfoEnabled()) {
            logger.info("PBQuery [" + formattedQuery + "]");
        }
        for (int i=0; i < ConfManager.instance().getDBMaxRetry() ;i++) {
            try {
                startTime = System.nanoTime();
                list = jdbcTemplate.query(query, params, rowMapper);
                endTime = System.nanoTime();
                // An empty result returns null at once and is not retried.
                if (list != null && !list.isEmpty()) {
                    // singleResult throws when the list has more than one element; that exception
                    // falls into the final catch, so two matching rows give null.
                    response = DataAccessUtils.singleResult(list);
                    String resp = "";
                    if (response != null) {
                        resp = response.toString();
                    }
                    if (logger.isInfoEnabled()) {
                        logger.info("PBQuery response [" + resp + "](" + (endTime - startTime)/1000000 + "msec) ");
                    }
                    // Same list as above, so this returns the value already logged.
                    return DataAccessUtils.singleResult(list);
                }
                else {
                    if (logger.isInfoEnabled()) {
                        logger.info("PBQuery No Results (" + (endTime - startTime)/1000000 + "msec)");
                    }
                    return null;
                }
            } catch (UncategorizedDataAccessException dae) {
                if (dae.getCause() instanceof SQLException && ((SQLException) dae.getCause()).getErrorCode() == 1290) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Staled connection detected, connection pool cleaning initiated");
                    }
                    dbcp.getPool().purge();
                    JdbcUtils.closeConnection(mysqlGetConnection());
                }
                else {
                    printException(dae);
                }
            } catch (ConcurrencyFailureException dae) {
                printException(dae);
            } catch (DataAccessResourceFailureException dae) {
                printException(dae);
            } catch (Exception ex) {
                printException((DataAccessException) ex);
                endTime = System.nanoTime();
                logger.warn("PBQuery Error (" + (endTime - startTime)/1000000 + "msec) ");
                return null;
            }
        }
        endTime = System.nanoTime();
        logger.warn("PBQuery (" + (endTime - startTime)/1000000 + "msec)");
        return null;
    }

    /**
     * queryForMap expects exactly one row; no rows or several rows throw an exception that is not
     * retried, and the catch-all branch turns it into null.
     */
    public Map<String, Object> mysqlExecSelectMap(String queryString, Object[] params) {
        if (queryString == null || queryString.isEmpty())
            return null;

        long startTime = System.nanoTime();
        long endTime = System.nanoTime();
        String formattedQuery = FEManager.instance().sqlParamsFormat(queryString, params);
        if (logger.isDebugEnabled()) {
            logger.debug("debug printing took time in ms:" + ((endTime - startTime) / 1000000));
        }
        if (logger.isInfoEnabled()) {
            logger.info("PBQuery [" + formattedQuery + "]");
        }
        // When every attempt fails with a retried error, null is returned with no closing log
        // line.
        for (int i = 0; i < ConfManager.instance().getDBMaxRetry(); i++) {
            try {
                startTime = System.nanoTime();
                Map<String, Object> response = jdbcTemplate.queryForMap(queryString, params);
                endTime = System.nanoTime();
                if (logger.isInfoEnabled()) {
                    logger.info("PBQuery {" + FEManager.instance().parseJson(response) +
                            "}(" + ((endTime - startTime) / 1000000) + " msec)");
                }
                return response;
            } catch (UncategorizedDataAccessException dae) {
                if (dae.getCause() instanceof SQLException && ((SQLException) dae.getCause()).getErrorCode() == 1290) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Staled connection detected, connection pool cleaning initiated");
                    }
                    dbcp.getPool().purge();
                    JdbcUtils.closeConnection(mysqlGetConnection());
                } else {
                    printException(dae);
                }
            } catch (ConcurrencyFailureException dae) {
                printException(dae);
                /*Ignore this exception, transaction going to auto retry*/
            } catch (DataAccessResourceFailureException dae) {
                printException(dae);
            } catch (Exception ex) {
                printException((DataAccessException) ex);
                endTime = System.nanoTime();
                logger.warn("PBQuery Error (" + (endTime - startTime) / 1000000 + " msec) ");
                return null;
            }
        }
        return null;
    }

    /**
     * isInfoLog only gates the query and result logs; the stale-connection message is still logged
     * at info.
     */
    public <T> List<T> mysqlExecSelectMultiRows(String queryString, Object [] params, RowMapper<T> mapper,boolean isInfoLog) {
        List<T> response = null;
        if(queryString == null || queryString.isEmpty()) {
            logger.warn("The query in mysql exec select multi rows is empty ");
            return null;
        }
        long startTime = System.nanoTime();
        String formattedQuery = FEManager.instance().sqlParamsFormat(queryString, params);
        if (isInfoLog && logger.isInfoEnabled()) {
            logger.info("PBQuery [" + formattedQuery + "]");
        }
        // With null params the query runs once outside the retry loop and with no catch, so any
        // exception reaches the caller.
        if (params == null) {
            startTime = System.nanoTime();
            response = jdbcTemplate.query(queryString, params, mapper);
            long endTime1 = System.nanoTime();
            if (isInfoLog && logger.isInfoEnabled()) {
                logger.info("PBQuery" + " no params (" + (endTime1 - startTime)/1000000 + "msec) ");
            }
            return response;
        }
        long endTime = System.nanoTime();
        for (int i=0; i < ConfManager.instance().getDBMaxRetry(); i++) {
            try {
                startTime = System.nanoTime();
                response = jdbcTemplate.query(queryString, params, mapper);
                endTime = System.nanoTime();
                if (isInfoLog && logger.isInfoEnabled()) {
                    logger.info("PBQuery {" + FEManager.instance().parseJson(response) +
                            "}(" + (endTime - startTime)/1000000 + "msec)");
                }
                // For a query with no matching rows this returns an empty list; null here means an
                // empty query string, a non-retried error or exhausted retries.
                return response;
            } catch (UncategorizedDataAccessException dae) {
                if (dae.getCause() instanceof SQLException && ((SQLException) dae.getCause()).getErrorCode() == 1290) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Staled connection detected, connection pool cleaning initiated");
                    }
                    dbcp.getPool().purge();
                    JdbcUtils.closeConnection(mysqlGetConnection());
                }
                else {
                    printException(dae);
                }
            } catch (ConcurrencyFailureException dae) {
                printException(dae);
            } catch (DataAccessResourceFailureException dae) {
                printException(dae);
            } catch (Exception ex) {
                printException((DataAccessException) ex);
                endTime = System.nanoTime();
                logger.warn("PBQuery Error (" + (endTime - startTime)/1000000 + "msec) ");
                return null;
            }
        }
        // endTime and startTime both come from the last attempt, so this shows only its duration.
        logger.warn("Query Error Retries (" + (endTime - startTime)/1000000 + "msec) ");
        return null;
    }


    /**
     * Table and column names are pasted into the SQL text as given; only colValue is bound.
     * Returns true only when exactly one row matches. Because mysqlExecSelectOneRow returns null
     * for no rows, for errors and for more than one row, all three cases give false.
     */
    public boolean isStringColExist(String colName, String colValue, String TableName) {
        long startTime = System.nanoTime();
        String query = "SELECT 1 FROM " + TableName + " WHERE " + colName + "=?;";
        RowMapper<String> stringMapper = new StringMysqlRowMapper();
        Object [] params = {colValue};
        String response =   DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, stringMapper);

        long endTime = System.nanoTime();
        if(logger.isDebugEnabled()){
            logger.debug("isStringColExist took time in ms:"+((endTime-startTime)/ 1000000));
        }
        return  (response != null );
    }

    /**
     * Works like isStringColExist with a Long bound value; the String mapper suffices because the
     * query selects only the constant 1.
     */
    public boolean isLongColExist(String colName, Long colValue, String TableName) {
        long startTime = System.nanoTime();
        String query = "SELECT 1 FROM " + TableName + " WHERE " + colName + "=?;";
        RowMapper<String> stringMapper = new StringMysqlRowMapper();
        Object [] params = {colValue};
        String response =   DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, stringMapper);

        long endTime = System.nanoTime();
        if(logger.isDebugEnabled()){
            logger.debug("isLongColExist took time in ms:"+((endTime-startTime)/ 1000000));
        }
        return  (response != null );
    }

}
