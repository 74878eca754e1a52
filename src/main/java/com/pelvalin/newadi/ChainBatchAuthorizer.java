/*
 * Batch authorizer that combines child authorizers with AND or OR. It passes init and close on
 * only to the children that are themselves batch authorizers.
 */
package com.pelvalin.newadi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.spi.LoggerRepository;

public class ChainBatchAuthorizer extends BasicBatchAuthorizer
{
	public static final int MODE_AND = 0;
	public static final int MODE_OR = 1;

	protected int mode;
	protected List children;

	public ChainBatchAuthorizer(LoggerRepository loggerRep, int _mode)
	{
		super(loggerRep);
		mode = _mode;
		children = new ArrayList();
	}

	public ChainBatchAuthorizer(
		LoggerRepository loggerRep, int _mode, Authorizer auth1, Authorizer auth2)
	{
		this(loggerRep, _mode);
		children.add(auth1);
		children.add(auth2);
	}
	
	/**
	 * Null is skipped here, but the two-authorizer constructor adds its arguments without this
	 * check.
	 */
	public void add(Authorizer ch)
	{
		if (ch != null)
			children.add(ch);
	}

	protected void doInit(Scope ss) throws ResourceException
	{
		Iterator it = children.iterator();
		while (it.hasNext()) {
			Object ch = it.next();
			if (ch instanceof BatchAuthorizer)
				((BatchAuthorizer)ch).init(ss);
		}
	}

	protected void doClose()
	{
		Iterator it = children.iterator();
		while (it.hasNext()) {
			Object ch = it.next();
			if (ch instanceof BatchAuthorizer)
				((BatchAuthorizer)ch).close();
		}
	}

	protected boolean doCheckAuthorization(Resource res, String action, Scope ss)
		throws ResourceException
	{
		// rv starts as the result that needs no child to agree: true for MODE_AND, false
		// otherwise. Any mode other than 0 therefore acts as OR.
		boolean rv = (mode == MODE_AND);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			Authorizer authorizer = (Authorizer)it.next();
			// The first child that differs decides: under AND a false returns false, under OR a
			// true returns true, and later children are not asked. An empty list gives true for
			// AND and false for OR.
			if (authorizer.checkAuthorization(res, action, ss) != rv)
				return !rv;
		}
		return rv;
	}
}
