/*
 * Base resource with the fixed id -1 and a logger named after the runtime class. Its type is the
 * class name without the package, so a class named a.b.Foo gives the type "Foo" and the string id
 * "<Foo>".
 */
package com.pelvalin.newadi;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

public class BasicResource implements Resource
{
	protected Logger log;

	public BasicResource(LoggerRepository loggerRep)
	{
		log = loggerRep.getLogger(getClass().getName());
	}

	public int getId() {return -1;}
	
	public String getType()
	{
		String classname = getClass().getName();
		return classname.substring(classname.lastIndexOf('.')+1);
	}
	
	public String getStringId() {return "<" + getType() + '>';}
	
	public Logger getLogger() {return log;}
}
