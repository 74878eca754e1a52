package com.pelvalin.newadi;

/**
 * ParamResolver that supplies given value.
 */
public class ConstantResolver implements ParamResolver
{
	private Object value;

	/**
	 * Creates instance of ConstantResolver.
	 * @param _value the value to be supplied by this resolver.
	 */
	public ConstantResolver(Object _value) {value = _value;}

	/**
	 * Resolves parameter.
	 * @param ss scope context.
	 * @return the given value.
	 */
	public Object resolveParam(Scope ss) throws ParamException
	{
		// The same object is returned every call, possibly null.
		return value;
	}
}
