/*
 * Exercises DatabaseWrapper and DbIdAllocator against an in-memory H2 database that a class-level
 * setup binds into the environment and fills with table t. Each test builds SQL with appendQuery,
 * binds parameters in placeholder order with addParam, and then runs executeUpdate with an
 * expected row count, or executeQuery. Failures come back as BeanException carrying a reason code,
 * a message and the operation name given to the wrapper. The tests share table t, so the ids one
 * test writes (1 to 3) must not clash with those another test reads (-1).
 */
package com.pelvalin.tools.db;

import static org.junit.Assert.*;

import com.pelvalin.newadi.BasicResource;
import com.pelvalin.newadi.BeanException;
import com.pelvalin.newadi.Fixtures;

import java.sql.ResultSet;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseTest
{
	static BasicResource res = new BasicResource(LogManager.getLoggerRepository());

	@BeforeClass
	public static void bindDataSource() throws Exception
	{
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
		// so table t is still there for the tests.
		ds.setURL("jdbc:h2:mem:dbtest;DB_CLOSE_DELAY=-1");
		// The first entry names the key under which the data source is bound; the second binds the
		// data source under that key.
		Fixtures.bindEnv("JDBCContextName", "testDS");
		Fixtures.bindEnv("testDS", ds);
		DatabaseWrapper db = new DatabaseWrapper(res, "setup");
		db.appendQuery("create table t (id int primary key, at timestamp, name varchar(20))");
		// The argument is the expected row count, and a DDL statement changes 0 rows.
		db.executeUpdate(0);
		db.close();
	}

	@Test
	public void runsUpdatesAndQueriesWithParameters() throws Exception
	{
		// The 123 ms tail checks that milliseconds survive the round trip through the timestamp
		// column.
		Date at = new Date(1700000000123L);
		DatabaseWrapper db = new DatabaseWrapper(res, "save");
		db.appendQuery("insert into t (id, at, name) values (?, ?, ?)");
		db.addParam(1);
		// The Object casts pick the generic overload, including for the null name.
		db.addParam((Object) at);
		db.addParam((Object) null);
		assertEquals(1, db.executeUpdate(1));
		db.appendQuery("insert into t (id, at, name) values (?, ?, ");
		db.appendQuery('?');
		db.appendQuery(')');
		db.addParam(2);
		// A typed null goes through the Date overload and is stored as SQL null, as the read-back
		// of id 2 confirms.
		db.addParam((Date) null);
		db.addParam("two");
		db.executeUpdate(1, true);
		// The cached statement runs again with new parameters.
		db.addParam(3);
		db.addParam(at);
		db.addParam("three");
		db.executeUpdate(1, true);

		db.clear();
		db.appendQuery("select at, name from t where id = ?");
		db.addParam(1);
		ResultSet rs = db.executeQuery(true);
		// executeQuery(true) returns a result set already on its first row, so no next() call
		// comes first.
		assertEquals(at.getTime(), rs.getTimestamp(1).getTime());
		assertNull(rs.getString(2));
		db.appendQuery("select at, name from t where id = ?");
		db.addParam(2);
		rs = db.executeQuery(true);
		assertNull(rs.getTimestamp(1));
		assertEquals("two", rs.getString(2));
		db.close();
	}

	@Test
	public void wrongRowCountNoRowsAndBadSqlFail() throws Exception
	{
		DatabaseWrapper db = new DatabaseWrapper(res, "op");
		db.appendQuery("update t set name = 'x' where id = -1");
		// An update that matches no rows, against an expected count of 1, fails with reason
		// rowcnt.
		assertDbError(db, true, "rowcnt", "wrong row count");
		db.appendQuery("select name from t where id = -1");
		assertDbError(db, false, "norows", "no rows in result");
		db.appendQuery("select name from missing");
		// A plain SQL error carries an empty reason code.
		assertDbError(db, false, "", "error executing DB query");
		db.close();
	}

	private void assertDbError(DatabaseWrapper db, boolean update, String reason, String text)
	{
		try {
			if (update)
				db.executeUpdate(1);
			else
				db.executeQuery(true);
			fail();
		} catch (BeanException e) {
			assertEquals(reason, e.getReasonCode());
			assertEquals(text, e.getMessage());
			assertEquals("op", e.getOperationName());
		}
	}

	@Test
	public void dbIdAllocatorGivesHighestKeyPlusOneAndZeroOnError() throws Exception
	{
		DatabaseWrapper db = new DatabaseWrapper(res, "setup");
		db.appendQuery("create table ids (k int)");
		db.executeUpdate(0);
		DbIdAllocator alloc = new DbIdAllocator("ids", "k", LogManager.getLoggerRepository());
		// An empty table gives 1. Once 41 is inserted it gives 42, and the next call gives 43 even
		// though no row was added.
		assertEquals(1, alloc.allocateId());
		db.appendQuery("insert into ids values (41)");
		db.executeUpdate(1);
		assertEquals(42, alloc.allocateId());
		assertEquals(43, alloc.allocateId());
		db.close();
		// Allocation from a table that does not exist is reported as 0 rather than thrown.
		assertEquals(0, new DbIdAllocator("nope", "k", LogManager.getLoggerRepository()).allocateId());
	}
}
