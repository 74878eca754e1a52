package com.pelvalin.newadi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Registry of bean types and handles. It also holds the sub-type relation and, per type, the
 * allowed child types derived from storage parent types.
 */
public class BeanRegister
{
	/*
	 * registry of all (root and non-root) bean types
	 * keys: type names (String)
	 * values: type descriptors (BeanTypeDescriptor)
	 */
	protected Map typeReg;

	/**
	 * Keys are handle names; values are BeanHandleDescriptor.
	 */
	protected Map handleReg;
	
	/*
	 * registry of sub relation of bean types
	 */
	protected Set subRelation;

	/*
	 * registry of derived bean types of given parent type
	 * keys: type names (String)
	 * values: sets of type names (Set of strings)
	 */
	protected Map childTypes;

	public BeanRegister()
	{
		typeReg = new HashMap();
		handleReg = new HashMap();
		subRelation = new HashSet();
		childTypes = new HashMap();
	}

	/**
	 * Types and handles are cleared, and with them subRelation and childTypes.
	 */
	public void clearRegister()
	{
		typeReg.clear();
		handleReg.clear();
		subRelation.clear();
		childTypes.clear();
	}

	public boolean isSubType(String typeName, String superTypeName)
	{
		if (typeName.equals(superTypeName))
			return true;
		// Pairs are keyed as sub name, NUL, super name, e.g. "B\0A" when B is a sub-type of A.
		// Every type counts as a sub-type of itself.
		return subRelation.contains(typeName + '\0' + superTypeName);
	}

	public Set getChildTypes(String type)
	{
		// Null for a root type never recorded as a parent.
		return (Set)childTypes.get(type);
	}

	public void registerRootType(
		Class beanClass, IdAllocator idAlloc,
		Authorizer authorizer, TypeResolver typeRes, BeanStorage storage)
		throws Exception
	{
		// beanClass needs a public no-argument constructor; the instance serves only to read the
		// type name.
		ManageableBeanRO bean = (ManageableBeanRO) beanClass.newInstance();
		String typeName = bean.getType();
		BeanTypeDescriptor bt =
			new BeanTypeDescriptor(typeName, beanClass, idAlloc, typeRes, authorizer, storage);
		// A root type is its own root, and its superType stays null.
		bt.rootType = bt;
		typeReg.put(typeName, bt);

		if (storage == null)
			return;
		if (!storage.typeSupported(typeName))
			throw new Exception(
			"bean type \"" + typeName + "\" not supported by storage "+storage.getClass().getName());
		String parentTypeName = storage.getParentType(typeName);
		if (parentTypeName == null)
			return;
		// The new type joins the child set of its parent and of every recorded type that is a
		// sub-type of that parent.
		if (childTypes.get(parentTypeName) == null)
			childTypes.put(parentTypeName, new HashSet());
		Iterator itCTS = childTypes.entrySet().iterator();
		while (itCTS.hasNext()) {
			Map.Entry pe = (Map.Entry) itCTS.next();
			if (isSubType((String)pe.getKey(), parentTypeName))
				((Set)pe.getValue()).add(typeName);
		}
	}

	public void registerSubType(
		String superTypeName, Class beanClass,
		Authorizer authorizer, BeanStorage storage)
		throws Exception
	{
		ManageableBeanRO bean = (ManageableBeanRO) beanClass.newInstance();
		String typeName = bean.getType();
		BeanTypeDescriptor bt =
			new BeanTypeDescriptor(typeName, beanClass, null, null, authorizer, storage);
		typeReg.put(typeName, bt);
		// The named type must be registered first; it becomes the direct super type.
		BeanTypeDescriptor superBT = (BeanTypeDescriptor) typeReg.get(superTypeName);
		BeanTypeDescriptor rootBT = superBT;
		subRelation.add(typeName + '\0' + rootBT.name);
		// Records every ancestor up to the root, e.g. C under B under A gives "C\0B" and "C\0A".
		while (rootBT.superType != null) {
			rootBT = rootBT.superType;
			subRelation.add(typeName + '\0' + rootBT.name);
		}
		// The authorizer and storage are inherited from the super type when not given.
		if (bt.authorizer == null)
			bt.authorizer = superBT.authorizer;
		if (bt.storage == null)
			bt.storage = superBT.storage;
		bt.rootType = rootBT;
		bt.superType = superBT;
		// A new sub-type starts with a copy of its super type's child set, or an empty one that
		// later children of its super type join.
		Set superChildTypes = (Set)childTypes.get(superBT.name);
		childTypes.put(typeName,
			superChildTypes != null ? new HashSet(superChildTypes) : new HashSet());

		// The checks below use only the storage passed in, not one inherited from the super type.
		if (storage == null)
			return;
		if (!storage.typeSupported(bean.getType()))
			throw new Exception(
				"bean type \"" + bean.getType()
				+ "\" not supported by storage "+storage.getClass().getName());
		String parentTypeName = storage.getParentType(typeName);
		if (parentTypeName == null)
			return;
		if (childTypes.get(parentTypeName) == null)
			childTypes.put(parentTypeName, new HashSet());
		Iterator itCTS = childTypes.entrySet().iterator();
		while (itCTS.hasNext()) {
			Map.Entry pe = (Map.Entry) itCTS.next();
			if (isSubType((String)pe.getKey(), parentTypeName)) {
				// The type is not added when the set already holds one of its super types. For
				// example, a set holding A stays as it is for B under A, so sets keep the most
				// general types.
				boolean superTypeRecorded = false;
				Set ts = (Set)pe.getValue();
				Iterator its = ts.iterator();
				while (its.hasNext()) {
					String recordedSuperTypeName = (String)its.next();
					if (isSubType(typeName, recordedSuperTypeName)) {
						superTypeRecorded = true;
						break;
					}
				}
				if (!superTypeRecorded)
					ts.add(typeName);
			}
		}
	}

	public void registerHandle(BeanHandleDescriptor bh)
	{
		handleReg.put(bh.name, bh);
	}

	public BeanTypeDescriptor getType(String typeName)
	{
		return (BeanTypeDescriptor)typeReg.get(typeName);
	}

	public BeanHandleDescriptor getHandle(String handleName)
	{
		return (BeanHandleDescriptor)handleReg.get(handleName);
	}
}
