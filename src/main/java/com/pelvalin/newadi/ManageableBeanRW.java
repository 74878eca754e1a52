/*
 * Bean that can also be created, copied, marked deleted and saved. It reports its create, delete
 * and changed flags and its change timestamp.
 */
package com.pelvalin.newadi;

import java.util.Map;

public interface ManageableBeanRW extends ManageableBeanRO
{
	public boolean getCreate();
	
	public boolean getDelete();
	
	public boolean getChanged();
	
	public long getTimestamp();

	public void create(int id, int parentId, Map params, Scope ss, long timestamp);

	public void createCopy(
		int id, int parentId, ManageableBeanRO srcBean,
		Map params, Scope ss, long timestamp)
		throws BeanException;

	public void delete();

	public boolean save(BeanStorage storage)
		throws BeanException;
}
