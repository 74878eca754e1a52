package com.pelvalin.newadi;

/**
 * A null result means no value; CombiningMapResolver then leaves the name out.
 */
public interface ParamResolver
{
	/**
	 * Returns parameter value.
	 * @param ss scope context
	 */
	public Object resolveParam(Scope ss) throws ParamException;
}
