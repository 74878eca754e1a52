/*
 * Tests the parameter resolvers, RequestIdResolver's parsing of the id parameter, Scope attribute
 * access by scope flags, and BasicIdAllocator. Each test gets a fresh Scope whose request is
 * Fixtures.request.
 */
package com.pelvalin.newadi;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.junit.Test;

public class ParamAndScopeTest
{
	Scope scope = Fixtures.scope();

	@Test
	public void resolversSupplyValuesAndMaps() throws Exception
	{
		assertEquals("v", new ConstantResolver("v").resolveParam(scope));
		Map m = new HashMap();
		m.put("x", 1);
		m.put("y", 1);
		// The constant map resolver hands back its map itself.
		assertSame(m, new ConstantMapResolver(m).resolveParams(scope));

		Map other = new HashMap();
		other.put("y", 2);
		CombiningMapResolver comb = new CombiningMapResolver();
		assertTrue(comb.resolveParams(scope).isEmpty());
		comb.addMapResolver(new ConstantMapResolver(m));
		comb.addMapResolver(new ConstantMapResolver(other));
		comb.addResolver("x", new ConstantResolver(3));
		comb.addResolver("y", new ConstantResolver(null));
		// Later map resolvers override earlier ones, so y is 2; the single resolver for x
		// overrides the maps with 3, but the null from y's resolver does not replace 2, and m
		// itself stays unchanged.
		Map rv = comb.resolveParams(scope);
		assertEquals(3, rv.get("x"));
		assertEquals(2, rv.get("y"));
		assertEquals(1, m.get("x"));
	}

	@Test
	public void requestIdResolverReadsDecimalHexOctalOrDefault() throws Exception
	{
		RequestIdResolver plain = new RequestIdResolver(LogManager.getLoggerRepository(), "id");
		RequestIdResolver dflt = new RequestIdResolver(LogManager.getLoggerRepository(), "id", 7);
		// Without the parameter, the resolver answers null or the default 7.
		assertNull(plain.resolveParam(scope));
		assertEquals(7, dflt.resolveParam(scope));
		Fixtures.request.setParameter("id", "12");
		assertEquals(12, dflt.resolveParam(scope));
		Fixtures.request.setParameter("id", "0x1F");
		// A 0x prefix reads hex, so 0x1F is 31, and a leading 0 reads octal, so 010 is 8.
		assertEquals(31, plain.resolveParam(scope));
		Fixtures.request.setParameter("id", "010");
		assertEquals(8, plain.resolveParam(scope));
		Fixtures.request.setParameter("id", "x");
		try {
			// Unparsable text fails even when there is a default, and the error names the
			// parameter and value with reason fmt.
			dflt.resolveParam(scope);
			fail();
		} catch (ParamException e) {
			assertEquals("com.pelvalin.newadi.ParamException: cannot parse id parameter (id=x)"
				+ " (fmt @RequestIdResolver)", e.toString());
		}
	}

	@Test
	public void scopeReachesAttributesByFlags()
	{
		scope.setAttribute(Scope.REQUEST | Scope.SESSION, "a", "both");
		scope.setAttribute(Scope.CONTEXT, "a", "ctx");
		// The request value wins over the context's when both flags are given.
		assertEquals("both", scope.getAttribute(Scope.REQUEST | Scope.CONTEXT, "a"));
		assertEquals("both", scope.getSession().getAttribute("a"));
		assertEquals("ctx", scope.getAttribute(Scope.CONTEXT, "a"));
		scope.removeAttribute(Scope.REQUEST | Scope.SESSION, "a");
		assertFalse(scope.hasAttribute(Scope.REQUEST | Scope.SESSION, "a"));
		// Removing from request and session leaves the context value visible.
		assertEquals("ctx", scope.getAttribute(Scope.REQUEST | Scope.SESSION | Scope.CONTEXT, "a"));
		assertNull(scope.getAttribute(Scope.NONE, "a"));

		// The new ArrayList is stored in both session and context; asked again through the
		// session, the existing list comes back and no HashMap is made.
		Object list = scope.getOrCreateAttribute(Scope.SESSION | Scope.CONTEXT, "l", ArrayList.class);
		assertTrue(list instanceof ArrayList);
		assertSame(list, scope.getContext().getAttribute("l"));
		assertSame(list, scope.getOrCreateAttribute(Scope.SESSION, "l", HashMap.class));
		assertTrue(scope.getOrCreateAttribute(Scope.REQUEST, "m", "java.util.HashMap") instanceof HashMap);
		// An unknown class name, or an interface such as Resource, yields null.
		assertNull(scope.getOrCreateAttribute(Scope.REQUEST, "n", "no.such.Class"));
		assertNull(scope.getOrCreateAttribute(Scope.REQUEST, "n", Resource.class));
	}

	@Test
	public void basicIdAllocatorCountsUpFromHighestSeen()
	{
		BasicIdAllocator alloc = new BasicIdAllocator();
		// A fresh allocator starts at 1; updateId keeps the highest id seen, so 5 after 41 changes
		// nothing and 42 comes next.
		assertEquals(1, alloc.allocateId());
		alloc.updateId(41);
		alloc.updateId(5);
		assertEquals(42, alloc.allocateId());
	}
}
