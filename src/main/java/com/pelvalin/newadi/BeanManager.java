package com.pelvalin.newadi;

import java.util.Map;

/**
 * Most operations come in pairs: an RO/RW form returning the bean, and a plain form returning a
 * flag or the new id.
 */
public interface BeanManager extends Resource
{
	public long getNow();
	
	public ManageableBeanRO getBeanRO(String handleName) throws ResourceException;

	public ManageableBeanRW getBeanRW(String handleName) throws ResourceException;
	
	public boolean getBean(String handleName, boolean create)
		throws ResourceException;

	public ManageableBeanRW addBeanRW(String handleName, String typeName)
		throws ResourceException;

	public void addBean(String handleName, String typeName)
		throws ResourceException;

	public void unloadBean(String handleName);

	public ManageableBeanRO readBeanRO(
		String handleName, int id, Map initParams, Map loadParams)
		throws ResourceException;

	public ManageableBeanRW readBeanRW(
		String handleName, int id, Map initParams, Map loadParams)
		throws ResourceException;
	
	public boolean readBean(
		String handleName, int id, Map initParams, Map loadParams, boolean readWrite)
		throws ResourceException;

	public ManageableBeanRW createBeanRW(
		String handleName, String type, int parentId, Map initParams, Map createParams)
		throws ResourceException;

	public int createBean(
		String handleName, String type, int parentId, Map initParams, Map createParams)
		throws ResourceException;

	public ManageableBeanRW createBeanCopyRW(
		String handleName, String type, int id, int parentId,
		Map initParams, Map createParams, boolean fullCopy, String copySourceName)
		throws ResourceException;

	public int createBeanCopy(
		String handleName, String type, int id, int parentId,
		Map initParams, Map createParams, boolean fullCopy, String copySourceName)
		throws ResourceException;

	public void abort();

	public boolean commit() throws ResourceException;
}
