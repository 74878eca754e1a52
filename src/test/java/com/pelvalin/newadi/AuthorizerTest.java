/*
 * Checks authorizers: how ChainAuthorizer and ChainBatchAuthorizer combine their members' answers
 * in AND and OR mode, what empty chains answer, how a batch authorizer opens and closes its batch,
 * and the text of resource, bean and authorization exceptions. JUnit makes a new instance for each
 * test, so scope and bean start fresh every time.
 */
package com.pelvalin.newadi;

import static org.junit.Assert.*;

import com.pelvalin.newadi.Fixtures.Counting;
import com.pelvalin.newadi.Fixtures.Gate;
import com.pelvalin.newadi.Fixtures.Node;

import org.apache.log4j.LogManager;
import org.junit.Test;

public class AuthorizerTest
{
	Scope scope = Fixtures.scope();
	Node bean = new Node();

	@Test
	public void basicAndChainedAuthorizersDecideActions() throws Exception
	{
		new BasicAuthorizer().assertAuthorization(bean, Authorizer.ACT_MODIFY, scope);
		Gate noRemove = new Gate(Authorizer.ACT_REMOVE);
		ChainAuthorizer and = new ChainAuthorizer(ChainAuthorizer.MODE_AND, new Gate(), noRemove);
		// Gate() grants everything and noRemove refuses only remove, so AND grants add but refuses
		// remove, while OR grants remove because one member allows it.
		ChainAuthorizer or = new ChainAuthorizer(ChainAuthorizer.MODE_OR, new Gate(), noRemove);
		assertTrue(and.checkAuthorization(bean, Authorizer.ACT_ADD, scope));
		assertFalse(and.checkAuthorization(bean, Authorizer.ACT_REMOVE, scope));
		assertTrue(or.checkAuthorization(bean, Authorizer.ACT_REMOVE, scope));
		// Creating the bean gives it id 3, which the exception text shows after the type, together
		// with the reason code and the action.
		bean.create(3, 0, null, scope, 1);
		try {
			and.assertAuthorization(bean, Authorizer.ACT_REMOVE, scope);
			fail();
		} catch (AuthorizationException e) {
			assertEquals(Authorizer.ACT_REMOVE, e.getActionName());
			assertEquals("com.pelvalin.newadi.AuthorizationException: not authorized"
				+ " (notauth @Node #3 remove)", e.toString());
		}

		// This chain mixes a batch member with the plain Gate noRemove.
		ChainBatchAuthorizer batch = new ChainBatchAuthorizer(
			LogManager.getLoggerRepository(), ChainBatchAuthorizer.MODE_AND, new Counting(true), noRemove);
		assertTrue(batch.checkAuthorization(bean, Authorizer.ACT_READ, scope));
		try {
			batch.assertAuthorization(bean, Authorizer.ACT_REMOVE, scope);
			fail();
		} catch (AuthorizationException e) {
			assertEquals("remove", e.getActionName());
		}
	}

	@Test
	public void emptyChainsGrantForAndDenyForOr() throws Exception
	{
		// With no members, AND grants because nothing refuses, and OR refuses because nothing
		// grants.
		assertTrue(new ChainAuthorizer(ChainAuthorizer.MODE_AND).checkAuthorization(bean, "read", scope));
		assertFalse(new ChainAuthorizer(ChainAuthorizer.MODE_OR).checkAuthorization(bean, "read", scope));
		assertTrue(new ChainBatchAuthorizer(LogManager.getLoggerRepository(), ChainBatchAuthorizer.MODE_AND)
			.checkAuthorization(bean, "read", scope));
		assertFalse(new ChainBatchAuthorizer(LogManager.getLoggerRepository(), ChainBatchAuthorizer.MODE_OR)
			.checkAuthorization(bean, "read", scope));
	}

	@Test
	public void batchOpensOnceAroundItsChecks() throws Exception
	{
		Counting first = new Counting(false);
		Counting second = new Counting(true);
		ChainBatchAuthorizer or = new ChainBatchAuthorizer(
			LogManager.getLoggerRepository(), ChainBatchAuthorizer.MODE_OR, first, second);
		// init opens one batch for both checks: first counts one init and one close, second
		// answers both checks and counts one close, and the repeated close closes nothing again.
		or.init(scope);
		assertTrue(or.checkAuthorization(bean, "read", scope));
		assertTrue(or.checkAuthorization(bean, "modify", scope));
		or.close();
		or.close();
		assertEquals(1, first.inits);
		assertEquals(1, first.closes);
		assertEquals(2, second.checks);
		assertEquals(1, second.closes);

		// Without an open batch each check opens and closes its own, even when it throws.
		Counting failing = new Counting(true) {
			protected boolean doCheckAuthorization(Resource r, String a, Scope s) throws ResourceException
			{
				throw new ResourceException(r, "err", "failed");
			}
		};
		try {
			failing.checkAuthorization(bean, "read", scope);
			fail();
		} catch (ResourceException e) {
			assertEquals(1, failing.inits);
			assertEquals(1, failing.closes);
		}
	}

	@Test
	public void errorTextsNameReasonTypeIdAndOperation()
	{
		Resource res = new BasicResource(LogManager.getLoggerRepository());
		// Without a resource the text is the bare message; a resource adds the reason code and its
		// simple class name, a bean also adds its id and the operation, and a null action is left
		// out.
		assertEquals("com.pelvalin.newadi.ResourceException: boom",
			new ResourceException(null, "inv", "boom").toString());
		assertEquals("com.pelvalin.newadi.ResourceException: boom (inv @BasicResource)",
			new ResourceException(res, "inv", "boom").toString());
		bean.create(5, 0, null, scope, 1);
		assertEquals("com.pelvalin.newadi.BeanException: boom (inv @Node #5 save)",
			new BeanException(bean, "inv", "save", "boom").toString());
		assertEquals("com.pelvalin.newadi.AuthorizationException: boom (notauth @Node #5)",
			new AuthorizationException(bean, null, "boom").toString());
	}
}
