package com.pelvalin.newadi;

/**
 * A resource that also gives the id of its parent.
 */
public interface ChildResource extends Resource
{
	public int getParentId();
}
