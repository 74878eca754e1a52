/*
 * Bean loader that also tells whether it supports a type and what that type's parent type is. It
 * saves and deletes beans, and hands out batch loaders and id enumerators for one type under a
 * parent id.
 */
package com.pelvalin.newadi;

public interface BeanStorage extends BeanLoader
{
	public boolean typeSupported(String type);

	public String getParentType(String type);

	public boolean saveBean(ManageableBeanRW modifiedBean) throws BeanException;

	public void deleteBean(String type, int id, long timestamp) throws BeanException;

	public BeanBatchLoader getBatchLoader(String type, int parentId);

	public BeanIdEnumerator getIdEnumerator(String type, int parentId);
}
