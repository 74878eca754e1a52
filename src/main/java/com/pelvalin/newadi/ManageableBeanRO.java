/*
 * Child resource that can be initialized with storage and parameters, cleared, and loaded for a
 * given id and time.
 */
package com.pelvalin.newadi;

import java.util.Map;

public interface ManageableBeanRO extends ChildResource
{
	public void init(BeanStorage storage, Map params, Scope ss)
		throws BeanException;

	public void clear();

	public boolean load(
		int id, BeanLoader loader, Map params, Scope ss, long timestamp)
		throws BeanException;
}
