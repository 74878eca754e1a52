/*
 * Resource exception for a parameter that cannot be resolved. It carries a reason code, such as
 * "fmt" from RequestIdResolver, and an optional cause.
 */
package com.pelvalin.newadi;

public class ParamException extends ResourceException
{
	public ParamException(
		Resource resource, String reasCode, String message, Throwable cause)
	{
		super(resource, reasCode, message, cause);
	}

	public ParamException(Resource resource, String reasCode, String message)
	{
		super(resource, reasCode, message);
	}
}
