/*
 * Source of int ids, one per allocateId call.
 */
package com.pelvalin.newadi;

public interface IdAllocator
{
	public int allocateId();
}
