/*
 * Plain holder for everything a named bean handle needs: the bean type, the scope and the name
 * within it, the id source (a resolver or a constant), map resolvers for the init, load and create
 * parameters, and an authorizer.
 */
package com.pelvalin.newadi;

public class BeanHandleDescriptor
{
	public String name;
	public String typeName;
	public int scope;
	public String nameInScope;
	public ParamResolver idResolver;
	public Integer constantId;
	public ParamMapResolver initResolver;
	public ParamMapResolver loadResolver;
	public ParamMapResolver createResolver;
	public Authorizer authorizer;

	public BeanHandleDescriptor(
		String name, String typeName, int scope, String nameInScope,
		ParamResolver idResolver, int constantId,
		ParamMapResolver initResolver, ParamMapResolver loadResolver,
		ParamMapResolver createResolver, Authorizer authorizer)
	{
		this.name = name;
		this.typeName = typeName;
		this.scope = scope;
		this.nameInScope = nameInScope;
		this.idResolver = idResolver;
		this.initResolver = initResolver;
		this.loadResolver = loadResolver;
		this.createResolver = createResolver;
		// The constructor always boxes constantId, so the field is non-null right after
		// construction even when idResolver is also given.
		this.constantId = new Integer(constantId);
		this.authorizer = authorizer;
	}
}
