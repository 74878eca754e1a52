/*
 * Builds and runs one SQL statement at a time over a pooled JDBC connection that is found through
 * JNDI. Callers append query text and add parameters in placeholder order, then call executeUpdate
 * or executeQuery. After each execution the parameter list is always cleared, and the query text
 * is cleared unless cache is set. A statement can be kept and rerun with new parameters, and close
 * releases the statement and the connection. SQL failures are logged at debug level and rethrown
 * as BeanException tagged with the operation name.
 */
package com.pelvalin.tools.db;

import com.pelvalin.newadi.BeanException;
import com.pelvalin.newadi.Resource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DatabaseWrapper {
  private Connection conn;
  /**
   * This holds the most recently prepared statement. It is reused only when an execute call passes
   * cache=true, and any previous statement is closed before a new one replaces it.
   */
  private PreparedStatement stmt = null;
  private Resource resource;
  private String opName;
  private StringBuffer query;
  /**
   * This stays null until the first addParam call. The entry at list index i binds to placeholder
   * i+1.
   */
  private List params;

  /**
   * The connection is taken here, so each wrapper holds one pooled connection until close. Lookup
   * or pool failures are wrapped as a "dbopen" BeanException.
   */
  public DatabaseWrapper(Resource rr, String name) throws BeanException {
    resource = rr;
    opName = name;

    clear ();
    try {
      conn = getConnection();
    } catch(Exception ee) {
      rr.getLogger().debug(rr.getStringId()+" error getting connection", ee);
      throw new BeanException(rr, "dbopen", opName, "error getting DB connection", ee);
    }
  }

  /**
   * Only the query text and the parameters are reset. The prepared statement and the connection
   * stay open.
   */
  public void clear () {
    query = new StringBuffer();
    params = null;
  }

  public void appendQuery (String part) {
    query.append(part);
  }

  public void appendQuery (char part) {
    query.append(part);
  }

  /**
   * Any Date, including its subclasses, is routed to the Date overload for conversion. A null
   * argument fails the instanceof test and is stored as a null entry.
   */
  public void addParam (Object param) {
    if (param instanceof Date) {
      addParam((Date) param);
      return;
    }
    if (params == null)
      params = new ArrayList();
    params.add(param);
  }

  public void addParam (boolean param) {
    if (params == null)
      params = new ArrayList();
    params.add(new Boolean(param));
  }

  public void addParam (int param) {
    if (params == null)
      params = new ArrayList();
    params.add(new Integer(param));
  }

  public void addParam (long param) {
    if (params == null)
      params = new ArrayList();
    params.add(new Long(param));
  }

  public void addParam (double param) {
    if (params == null)
      params = new ArrayList();
    params.add(new Double(param));
  }

  /**
   * The Date is converted to a Timestamp with the same milliseconds, so the time of day is kept. A
   * null is still added so that later parameters keep their positions.
   */
  public void addParam (Date param) {
    if (params == null)
      params = new ArrayList();
    if (param != null)
      params.add(new Timestamp(param.getTime()));
    else
      params.add(null);
  }

  public int executeUpdate (int rows) throws BeanException {
    return executeUpdate (rows, false);
  }

  /**
   * Pass rows=0 to skip the row-count check. Otherwise a mismatch throws "rowcnt", for example
   * when rows=1 but the update touched 2 rows. With cache=true and an existing statement, the
   * statement is rerun without preparing the query again.
   */
  public int executeUpdate (int rows, boolean cache) throws BeanException {
    try {
      if (stmt == null || !cache) {
        if (stmt != null)
          stmt.close();
        stmt = conn.prepareStatement(query.toString());
      }
      if (params != null) {
        ListIterator it = params.listIterator();
        while (it.hasNext())
          stmt.setObject(it.nextIndex()+1, it.next());
      }
      int rv = stmt.executeUpdate();
      if (rows != 0 && rv != rows) {
        resource.getLogger().debug(resource.getStringId()+" wrong row count; expected "+rows+", got "+rv);
        throw new BeanException(resource, "rowcnt", opName, "wrong row count");
      }
      return rv;
    } catch(SQLException ee) {
      resource.getLogger().debug(resource.getStringId()+" error executing DB query \""+query.toString()+"\"", ee);
      throw new BeanException(resource, "", opName, "error executing DB query", ee);
    } finally {
      // This runs on success and on failure alike. The query text survives only for cached calls.
      // The parameters are always dropped, so each call must add them again.
      if (!cache)
        query = new StringBuffer();
      params = null;
    }
  }

  public ResultSet executeQuery (boolean first) throws BeanException {
    return executeQuery(first, false);
  }

  /**
   * With first=true the cursor is moved onto the first row, so the caller can read columns at
   * once, and an empty result throws "norows". The returned ResultSet belongs to stmt, so the next
   * uncached execution or close() also closes it.
   */
  public ResultSet executeQuery (boolean first, boolean cache) throws BeanException {
    try {
      ResultSet rv = null;
      if (stmt == null || !cache) {
        if (stmt != null)
          stmt.close();
        stmt = conn.prepareStatement(query.toString());
      }
      if (params != null) {
        ListIterator it = params.listIterator();
        while (it.hasNext())
          stmt.setObject(it.nextIndex()+1, it.next());
      }
      resource.getLogger().debug(resource.getStringId()+" query: \""+query.toString()+"\" params="+params);
      rv = stmt.executeQuery();
      if (first)
        if (!rv.next()) {
          resource.getLogger().debug(resource.getStringId()+" no rows in result");
          throw new BeanException(resource, "norows", opName, "no rows in result");
        }
      return rv;
    } catch(BeanException ee) {
      throw ee;
    } catch(SQLException ee) {
      resource.getLogger().debug(resource.getStringId()+" error executing DB query \""+query.toString()+"\"", ee);
      throw new BeanException(resource, "", opName, "error executing DB query", ee);
    } finally {
      if (!cache)
        query = new StringBuffer();
      params = null;
    }
  }

  public void close () throws BeanException {
    try {
      if (stmt != null)
        stmt.close();
      if (conn != null)
        conn.close();
    } catch(SQLException ee) {
      resource.getLogger().debug(resource.getStringId()+" error closing DB connection", ee);
      throw new BeanException(resource, "dbclose", opName, "error closing DB connection", ee);
    }
  }

  /**
   * Two JNDI lookups are made. The JDBCContextName entry under java:comp/env gives the name of the
   * DataSource, which is then looked up in that same environment context. Lookup failures become
   * an unchecked IllegalStateException, which the constructor's catch-all still turns into a
   * BeanException.
   */
  protected static Connection getConnection()
      throws NamingException, SQLException {

    String contextName = "";

    Context initCtx = null;
    Context envCtx = null;

    try {
      // Obtain our environment naming context
      initCtx = new InitialContext();
      envCtx = (Context) initCtx.lookup("java:comp/env");

      // Look up the JDBCContextName from the web.xml environment
      contextName = (String) envCtx.lookup("JDBCContextName");

    } catch (NamingException ne) {
      throw new IllegalStateException
          ("Can't load the JDBCContextName from web.xml");
    }
    // Now, obtain the DataSource from the context
    DataSource dataSource = null;
    try {
      dataSource = (DataSource) envCtx.lookup(contextName);
    } catch (NamingException ne) {
      throw new IllegalStateException
          ("Can't load the DataSource");
    }
    // Allocate and use a connection from the pool
    return dataSource.getConnection();
  }
}
