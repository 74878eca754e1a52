/*
 * Stores Item beans in the table item, one row per id holding name and ts. Each method opens a
 * DatabaseWrapper named for the bean or resource and the operation, binds its parameters in
 * placeholder order, and closes the wrapper in a finally block, also when the call fails. SQL
 * errors in the two read methods are wrapped in BeanExceptions.
 */
package com.pelvalin.example;

import com.pelvalin.newadi.BasicResource;
import com.pelvalin.newadi.BeanBatchLoader;
import com.pelvalin.newadi.BeanException;
import com.pelvalin.newadi.BeanIdEnumerator;
import com.pelvalin.newadi.BeanStorage;
import com.pelvalin.newadi.ManageableBeanRO;
import com.pelvalin.newadi.ManageableBeanRW;
import com.pelvalin.tools.db.DatabaseWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.spi.LoggerRepository;

/**
 * Reads and writes items in the table item (id, name, ts) through DatabaseWrapper.
 */
public class ItemStorage extends BasicResource implements BeanStorage
{
	public ItemStorage(LoggerRepository lr) {super(lr);}

	public boolean typeSupported(String type) {return "Item".equals(type);}

	public String getParentType(String type) {return null;}

	public long getTimestamp(String type, int id) throws BeanException
	{
		DatabaseWrapper db = new DatabaseWrapper(this, "load");
		try {
			db.appendQuery("select ts from item where id = ?");
			db.addParam(id);
			// The ts read here is the value saveBean last wrote for this id.
			return db.executeQuery(true).getLong(1);
		} catch (SQLException e) {
			throw new BeanException(this, "", "load", "error reading timestamp", e);
		} finally {
			db.close();
		}
	}

	public boolean loadBean(ManageableBeanRO bean) throws BeanException
	{
		DatabaseWrapper db = new DatabaseWrapper(bean, "load");
		try {
			db.appendQuery("select name from item where id = ?");
			db.addParam(bean.getId());
			// The name is stored into the field directly rather than through setName, so loading
			// does not call setChanged.
			ResultSet rs = db.executeQuery(true);
			((Item) bean).name = rs.getString(1);
			return true;
		} catch (SQLException e) {
			throw new BeanException(bean, "", "load", "error reading item", e);
		} finally {
			db.close();
		}
	}

	public boolean saveBean(ManageableBeanRW bean) throws BeanException
	{
		Item item = (Item) bean;
		DatabaseWrapper db = new DatabaseWrapper(bean, "save");
		try {
			// getCreate picks insert for a new bean and update otherwise; both statements take
			// name, ts and id in that order, so the one set of addParam calls below serves either.
			if (item.getCreate()) {
				db.appendQuery("insert into item (name, ts, id) values (?, ?, ?)");
			} else {
				db.appendQuery("update item set name = ?, ts = ? where id = ?");
			}
			db.addParam(item.getName());
			db.addParam(item.getTimestamp());
			db.addParam(item.getId());
			db.executeUpdate(1);
			return true;
		} finally {
			db.close();
		}
	}

	/**
	 * The example deletes nothing, and items have no children.
	 */
	public void deleteBean(String type, int id, long timestamp) {}

	public BeanBatchLoader getBatchLoader(String type, int parentId) {return null;}

	public BeanIdEnumerator getIdEnumerator(String type, int parentId) {return null;}
}
