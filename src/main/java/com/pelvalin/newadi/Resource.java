package com.pelvalin.newadi;

import org.apache.log4j.Logger;

/**
 * ResourceException prints getType only when non-null and getId only when positive.
 */
public interface Resource
{
	/**
	 * Return the type of this resource.
	 */
	public String getType();

	public int getId();
	
	public String getStringId();
	
	/**
	 * Get logger for this resource.
	 */
	public Logger getLogger();
}
