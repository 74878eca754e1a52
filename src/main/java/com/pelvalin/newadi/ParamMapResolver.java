package com.pelvalin.newadi;

import java.util.Map;

/**
 * CombiningMapResolver needs a non-null map from every implementation.
 */
public interface ParamMapResolver
{
	/**
	 * Returns parameter map.
	 * Keys of the map are parameter names, values are parameter values.
	 * @param ss scope context
	 */
	public Map resolveParams(Scope ss) throws ParamException;
}
