/*
 * Builds a new map on each call. It first merges the maps of the map resolvers in the order they
 * were added, then adds the non-null values of the named single resolvers.
 */
package com.pelvalin.newadi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ParamMapResolver that merges the maps of other map resolvers
 * with the non-null values of named single resolvers.
 */
public class CombiningMapResolver implements ParamMapResolver
{
	protected Map res;
	protected List mapRes;
	
	public CombiningMapResolver()
	{
		res = null;
		mapRes = null;
	}
	
	public void addResolver(String name, ParamResolver r)
	{
		if (res == null)
			res = new HashMap();
		res.put(name, r);
	}
	
	public void addMapResolver(ParamMapResolver r)
	{
		if (mapRes == null)
			mapRes = new ArrayList();
		mapRes.add(r);
	}
	
	public Map resolveParams(Scope ss) throws ParamException
	{
		Map rv = new HashMap();

		if (mapRes != null) {
			Iterator it = mapRes.iterator();
			while (it.hasNext()) {
				ParamMapResolver r = (ParamMapResolver)it.next();
				// Later map resolvers overwrite keys set by earlier ones.
				rv.putAll(r.resolveParams(ss));
			}
		}
		if (res == null)
			return rv;
		Iterator it = res.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pe = (Map.Entry)it.next();
			Object v = ((ParamResolver)pe.getValue()).resolveParam(ss);
			// Named values are put last, so they beat map entries: {id=1} from a map and id
			// resolving to 2 give id=2. A null value leaves any map entry for that key in place.
			if (v != null)
				rv.put(pe.getKey(), v);
		}
		return rv;
	}
}
