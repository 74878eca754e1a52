/*
 * Registry record for one bean type: its class, id allocator, type resolver, authorizer and
 * storage, with links to its super type and root type.
 */
package com.pelvalin.newadi;

public class BeanTypeDescriptor
{
	public String name;
	/**
	 * superType stays null for types that BeanRegister registers as root types. For those,
	 * rootType points to the record itself.
	 */
	public BeanTypeDescriptor superType = null;
	public BeanTypeDescriptor rootType = null;
	public Class beanClass;
	public IdAllocator allocator;
	public TypeResolver typeRes;
	public Authorizer authorizer;
	public BeanStorage storage;

	public BeanTypeDescriptor(
		String _name, Class _beanClass,
		IdAllocator _allocator, TypeResolver _typeRes,
		Authorizer _authorizer, BeanStorage _storage)
	{
		name = _name;
		beanClass = _beanClass;
		allocator = _allocator;
		typeRes = _typeRes;
		authorizer = _authorizer;
		storage = _storage;
	}
}
