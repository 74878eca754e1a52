package com.pelvalin.newadi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Authorizer that combines other authorizers using logical operations
 * AND or OR.
 */
public class ChainAuthorizer extends BasicAuthorizer
{
	private static Logger log = Logger.getLogger(ChainAuthorizer.class);
	
	/** Combining mode - logical AND */
	public static final int MODE_AND = 0;
	/** Combining mode - logical OR */
	public static final int MODE_OR = 1;
	
	/** Combining mode */
	protected int mode;
	/** Dependent authorizers */
	protected List children;

	/**
	 * Creates instance of ChainAuthorizer.
	 * @param _mode combining mode
	 */
	public ChainAuthorizer(int _mode)
	{
		// Any mode other than MODE_AND behaves as OR.
		mode = _mode;
		children = new ArrayList();
	}

	/**
	 * Creates instance of ChainAuthorizer with two subordinate authorizers.
	 * @param _mode combining mode
	 * @param auth1 the first subordinate authorizer
	 * @param auth2 the second subordinate authorizer
	 */
	public ChainAuthorizer(int _mode, Authorizer auth1, Authorizer auth2)
	{
		this(_mode);
		children.add(auth1);
		children.add(auth2);
	}
	
	/**
	 * Adds another subordinate authorizer.
	 * @param auth new subordinate authorizer
	 */
	public void add(Authorizer auth)
	{
		if (auth != null)
			children.add(auth);
	}

	/**
	 * Check authorized access to the given resource with
	 * the given primitive action using given scope context.
 	 * @param resource concerned resource
 	 * @param action primitive action name
 	 * @param ss scope context
	 * @return value true means granted access, false means denied
	 */
	public boolean checkAuthorization(Resource resource, String action, Scope ss)
		throws ResourceException
	{
		// rv starts as the neutral result: true for AND, false for OR. The first child that
		// differs decides. AND denies on the first false and OR grants on the first true. With no
		// children, AND grants and OR denies.
		boolean rv = mode == MODE_AND;
		Iterator it = children.iterator();
		while (it.hasNext()) {
			Authorizer authorizer = (Authorizer) it.next();
			if (authorizer.checkAuthorization(resource, action, ss) != rv)
				return !rv;
		}
		return rv;
	}
}
