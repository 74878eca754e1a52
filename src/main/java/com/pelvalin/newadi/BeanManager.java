/*
 * Resource that hands out beans by handle name, reads them by type and id, and creates new beans
 * or copies, with abort and commit as the last steps. Most operations come in pairs: one returns
 * the bean, the other returns only a boolean, a new int id or nothing.
 */
package com.pelvalin.newadi;

import java.util.Map;

public interface BeanManager extends Resource
{
	public long getNow();
	
	public ManageableBeanRO getBeanRO(String handleName) throws ResourceException;

	public ManageableBeanRW getBeanRW(String handleName) throws ResourceException;
	
	public boolean getBean(String handleName, boolean ro)
		throws ResourceException;

	public ManageableBeanRW addBeanRW(String handleName, String parentHandle)
		throws ResourceException;

	public void addBean(String handleName, String parentHandle)
		throws ResourceException;

	public void unloadBean(String handleName);

	public ManageableBeanRO readBeanRO(
		String typeName, int id, Map initParams, Map loadParams)
		throws ResourceException;

	public ManageableBeanRW readBeanRW(
		String typeName, int id, Map initParams, Map loadParams)
		throws ResourceException;
	
	public boolean readBean(
		String typeName, int id, Map initParams, Map loadParams, boolean ro)
		throws ResourceException;

	/**
	 * The parent is given by type and id here, while the copy methods take the source by type and
	 * id and the parent by id only.
	 */
	public ManageableBeanRW createBeanRW(
		String typeName, String parentType, int parentId, Map initParams, Map createParams)
		throws ResourceException;

	public int createBean(
		String typeName, String parentType, int parentId, Map initParams, Map createParams)
		throws ResourceException;

	public ManageableBeanRW createBeanCopyRW(
		String typeName, String srcType, int srcId, int parentId,
		Map initParams, Map copyParams, boolean deepCopy, String childType)
		throws ResourceException;

	/**
	 * Same arguments as createBeanCopyRW, but only the int id comes back.
	 */
	public int createBeanCopy(
		String typeName, String srcType, int srcId, int parentId,
		Map initParams, Map copyParams, boolean deepCopy, String childType)
		throws ResourceException;

	public void abort();

	public boolean commit() throws ResourceException;
}
