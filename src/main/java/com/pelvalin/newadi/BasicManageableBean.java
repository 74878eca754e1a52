/*
 * Base bean state holding the id, the parent id and two timestamps that decide when the bean is
 * reloaded or saved. load asks the loader for the stored timestamp and reloads only when it is
 * newer than what was last evaluated. save writes only while getChanged is true, which means the
 * two timestamps are equal. init must run before load, because load logs through the logger that
 * init sets.
 */
package com.pelvalin.newadi;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BasicManageableBean implements ManageableBeanRW
{
	protected int id = 0;
	protected int parent_id = 0;
	protected long changeTimestamp;
	protected long evalTimestamp;
	protected boolean create = false;
	protected boolean delete = false;

	protected Logger log = null;

	/* ManageableBean interface functions */

	public BasicManageableBean() {clear();}

	public void init(BeanStorage storage, Map params, Scope scope) throws BeanException
	{
		log = scope.getLogger(getClass().getName());
	}

	public void clear()
	{
		id = 0;
		parent_id = 0;
		// The values -2 and -1 differ, so a cleared bean reports getChanged false.
		changeTimestamp = -2;
		evalTimestamp = -1;
		create = false;
		delete = false;
	}

	public void create(int idValue, int parentId, Map params, Scope scope, long timestamp)
	{
		id = idValue;
		parent_id = parentId;
		changeTimestamp = timestamp;
		// Equal timestamps mark the new bean as changed, so the next save writes it.
		evalTimestamp = timestamp;
		create = true;
		delete = false;
	}

	public void createCopy(
		int idValue, int parentId, ManageableBeanRO srcBean,
		Map params, Scope scope, long timestamp) throws BeanException
	{
		id = idValue;
		parent_id = parentId;
		changeTimestamp = timestamp;
		evalTimestamp = timestamp;
		create = true;
		delete = false;
	}

	public int getId() {return id;}

	public String getStringId()
	{
		String rv = "<";
		if (getType() != null)
			rv += getType();
		if (getId() > 0)
			rv += "#" + id;
		rv += '>';
		return rv;
	}

	public Logger getLogger() {return log;}

	public long getTimestamp() {return changeTimestamp;}

	public int getParentId() {return parent_id;}

	protected void setId(int value) {id = value;}

	protected void setParentId(int value) {parent_id = value;}

	public boolean getCreate() {return create;}

	public boolean getDelete() {return delete;}

	public boolean getChanged() {
		if (changeTimestamp == evalTimestamp)
			return true;
		else
			return false;
	}

	/**
	 * Making the stamps equal is what getChanged tests, so delete and subclasses mark the bean for
	 * the next save this way.
	 */
	protected void setChanged() {changeTimestamp = evalTimestamp;}

	public void delete() {
		delete = true;
		setChanged();
	}

	public boolean load(int idValue, BeanLoader loader, Map params, Scope scope, long timestamp)
		throws BeanException
	{
		// If the bean was already evaluated at or after the requested time, it returns false
		// without asking the loader.
		if (evalTimestamp >= timestamp)
			return false;
		boolean rv = false;
		// A different nonzero id resets evalTimestamp to -1, so any stored timestamp above -1
		// causes a load for the new id.
		if (idValue != 0 && idValue != id) {
			id = idValue;
			evalTimestamp = -1;
		}
		long ts = loader.getTimestamp(getType(), id);
		if (evalTimestamp < ts) {
			log.debug(getStringId() + " loading");
			rv = loader.loadBean(this);
			if (rv)
				changeTimestamp = ts;
			create = false;
			delete = false;
		}
		// evalTimestamp becomes the larger of the requested time and the stored time. For example,
		// 100 and 150 give 150, so a later call with 120 returns early.
		evalTimestamp = timestamp;
		if (evalTimestamp < ts)
			evalTimestamp = ts;
		return rv;
	}

	public boolean save(BeanStorage storage)
		throws BeanException
	{
		boolean rv = false;
		if (getChanged()) {
			rv = storage.saveBean(this);
			// This happens whatever saveBean returns, and it leaves getChanged false until
			// setChanged, create or createCopy runs again.
			evalTimestamp = changeTimestamp + 1;
			create = false;
			delete = false;
		}
		return rv;
	}

	/* methods abstract in BasicManageableBean */
	public abstract String getType();
}
