/*
 * Gives stored timestamps and bean data. BasicManageableBean.load compares the timestamp before it
 * calls loadBean.
 */
package com.pelvalin.newadi;

public interface BeanLoader
{
	public long getTimestamp(String type, int id) throws BeanException;

	public boolean loadBean(ManageableBeanRO readableBean) throws BeanException;
}
