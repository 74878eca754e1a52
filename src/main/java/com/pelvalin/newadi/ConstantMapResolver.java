/*
 * Returns the same map object on every call, so a caller's changes show up in later calls.
 */
package com.pelvalin.newadi;

import java.util.Map;

/**
 * ParamMapResolver that supplies given map.
 */
public class ConstantMapResolver implements ParamMapResolver
{
	private Map value;
	
	public ConstantMapResolver(Map _value) {value = _value;}
	
	public Map resolveParams(Scope ss) throws ParamException
	{
		return value;
	}
}
