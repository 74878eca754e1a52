/*
 * Authorizer that also accepts an init call with a scope and a close call.
 */
package com.pelvalin.newadi;

public interface BatchAuthorizer extends Authorizer
{
	public void init(Scope ss) throws ResourceException;

	public void close();
}
