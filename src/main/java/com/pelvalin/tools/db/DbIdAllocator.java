/*
 * Hands out integer ids by reading the current maximum of a key column and advancing an in-memory
 * counter past it. Each call opens a database wrapper, queries max(column), raises the counter to
 * that value if it is higher, then increments and returns it. The method is synchronized, so
 * concurrent callers on one instance get different values. Errors are logged and return 0.
 */
package com.pelvalin.tools.db;

import com.pelvalin.newadi.BasicResource;
import com.pelvalin.newadi.BeanException;
import com.pelvalin.newadi.IdAllocator;

import java.sql.ResultSet;

import org.apache.log4j.spi.LoggerRepository;

public class DbIdAllocator extends BasicResource implements IdAllocator {
  protected int counter = 0;
  protected String tableName;
  protected String keyColName;

  public DbIdAllocator(String tableName, String keyColName, LoggerRepository lr) throws BeanException {
    super(lr);
    this.tableName = tableName;
    this.keyColName = keyColName;
  }

  public synchronized int allocateId() {
    DatabaseWrapper db = null;
    try {
      db = new DatabaseWrapper(this, "init");
      db.appendQuery(
        new StringBuffer("select max(")
          .append(keyColName)
          .append(") from ")
          .append(tableName).toString());
      ResultSet rs = db.executeQuery(true);
      int cnt = rs.getInt(1);
      // For example, counter 5 with max 9 returns 10, and counter 12 with max 9 returns 13. An
      // empty table yields a NULL max, which getInt reads as 0, so the first id is 1.
      if (cnt > counter)
        counter = cnt;
      return ++counter;
    } catch(Exception ee) {
      log.error(getStringId()+" error allocating id", ee);
    } finally {
      try {
        if (db != null)
          db.close();
      } catch(BeanException ee) {
      }
    }
    return 0;
  }
}
