/*
 * Checks BeanRegister: lookups of types and handles, sub-type relations, the child type sets and
 * clearRegister. Child sets come from each type's storage, whose getParentType names the parent
 * type, and MemoryStorage names Node for every type.
 */
package com.pelvalin.newadi;

import static org.junit.Assert.*;

import com.pelvalin.newadi.Fixtures.Folder;
import com.pelvalin.newadi.Fixtures.MemoryStorage;
import com.pelvalin.newadi.Fixtures.Node;
import com.pelvalin.newadi.Fixtures.Note;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class BeanRegisterTest
{
	@Test
	public void registersTypesHandlesSubTypesAndChildSets() throws Exception
	{
		BeanRegister reg = new BeanRegister();
		MemoryStorage store = new MemoryStorage(reg);
		BasicIdAllocator alloc = new BasicIdAllocator();
		reg.registerRootType(Node.class, alloc, null, store, store);
		reg.registerSubType("Node", Folder.class, null, null);
		reg.registerSubType("Folder", Note.class, null, store);
		BeanHandleDescriptor h = new BeanHandleDescriptor(
			"node", "Node", Scope.REQUEST, "node", null, 1, null, null, null, null);
		reg.registerHandle(h);

		BeanTypeDescriptor note = reg.getType("Note");
		assertSame(Note.class, note.beanClass);
		assertSame(reg.getType("Node"), note.rootType);
		assertSame(reg.getType("Folder"), note.superType);
		// Folder was registered without storage and takes Node's, the storage of its super type.
		assertSame(store, reg.getType("Folder").storage);
		assertSame(h, reg.getHandle("node"));

		// Sub-type checks follow the chain down through Folder, and they hold for a type against
		// itself.
		assertTrue(reg.isSubType("Note", "Node"));
		assertTrue(reg.isSubType("Folder", "Folder"));
		assertFalse(reg.isSubType("Node", "Folder"));

		// Every type's parent is Node: Node's set keeps the most general type only.
		assertEquals(new HashSet<>(Arrays.asList("Node")), reg.getChildTypes("Node"));
		assertEquals(new HashSet<>(Arrays.asList("Node")), reg.getChildTypes("Folder"));
		assertNull(reg.getChildTypes("Other"));

		reg.clearRegister();
		assertNull(reg.getType("Node"));
		assertNull(reg.getHandle("node"));
	}

	@Test
	public void rootTypeWithAParentJoinsTheChildSetsOfAllItsSubTypes() throws Exception
	{
		BeanRegister reg = new BeanRegister();
		MemoryStorage store = new MemoryStorage(reg);
		// Node's storage names Node as the parent, so Node and Note both join the child sets of
		// Node and of its sub-type Folder.
		reg.registerRootType(Node.class, null, null, null, store);
		reg.registerSubType("Node", Folder.class, null, store);
		reg.registerRootType(Note.class, null, null, null, store);
		assertEquals(new HashSet<>(Arrays.asList("Node", "Note")), reg.getChildTypes("Folder"));
		assertEquals(new HashSet<>(Arrays.asList("Node", "Note")), reg.getChildTypes("Node"));

		// A sub-type registered before its super type has children still gets them.
		reg = new BeanRegister();
		reg.registerRootType(Node.class, null, null, null, null);
		reg.registerSubType("Node", Folder.class, null, null);
		reg.registerRootType(Note.class, null, null, null, store);
		// Here only Note has a storage, so it is Folder's one child type.
		assertEquals(new HashSet<>(Arrays.asList("Note")), reg.getChildTypes("Folder"));
	}
}
