/*
 * Resource exception that also carries the name of the failed operation.
 */
package com.pelvalin.newadi;

public class BeanException extends ResourceException
{
	private String operName;

	public BeanException(
		Resource resource, String reasCode, String opName, String message, Throwable cause)
	{
		super(resource, reasCode, message, cause);
		operName = opName;
	}

	public BeanException(Resource resource, String reasCode, String opName, String message)
	{
		super(resource, reasCode, message);
		operName = opName;
	}

	public String getOperationName() {return operName;}

	protected void getResourceMsg(StringBuffer m)
	{
		super.getResourceMsg(m);
		// A null operation name adds nothing, so the message stays the same as the plain resource
		// message.
		if (operName != null)
			m.append(' ').append(operName);
	}
}
