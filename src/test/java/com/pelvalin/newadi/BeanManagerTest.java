/*
 * Tests BasicBeanManager over a register in which Node is a root type guarded by the Gate
 * nodeAuth, with MemoryStorage as both type resolver and storage. Folder is a sub-type of Node,
 * and Note is a separate root type sharing Node's id allocator. setUp seeds four rows and builds a
 * fresh Scope. The tests fill that scope's static Fixtures.request with the id parameter that the
 * handle node reads.
 */
package com.pelvalin.newadi;

import static org.junit.Assert.*;

import com.pelvalin.newadi.Fixtures.Folder;
import com.pelvalin.newadi.Fixtures.Gate;
import com.pelvalin.newadi.Fixtures.MemoryStorage;
import com.pelvalin.newadi.Fixtures.Node;
import com.pelvalin.newadi.Fixtures.Note;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.junit.Before;
import org.junit.Test;

public class BeanManagerTest
{
	BeanRegister reg = new BeanRegister();
	MemoryStorage store = new MemoryStorage(reg);
	Gate nodeAuth = new Gate();
	Map initMap = Collections.singletonMap("i", 1);
	Map loadMap = Collections.singletonMap("l", 2);
	Scope scope;
	BasicBeanManager bm;

	/**
	 * Node 1 "root" holds Folder 2 "f" (with Note 3 "n") and Node 4 "x"; new ids start at 11.
	 */
	@Before
	public void setUp() throws Exception
	{
		BasicIdAllocator alloc = new BasicIdAllocator();
		alloc.updateId(10);
		reg.registerRootType(Node.class, alloc, nodeAuth, store, store);
		reg.registerSubType("Node", Folder.class, null, store);
		reg.registerRootType(Note.class, alloc, null, null, store);
		reg.registerHandle(new BeanHandleDescriptor("node", "Node", Scope.REQUEST, "node",
			new RequestIdResolver(LogManager.getLoggerRepository(), "id"), 0,
			new ConstantMapResolver(initMap), new ConstantMapResolver(loadMap), null, null));
		reg.registerHandle(new BeanHandleDescriptor(
			"first", "Node", Scope.SESSION, "first", null, 1, null, null, null, null));
		reg.registerHandle(new BeanHandleDescriptor(
			"note", "Note", Scope.REQUEST, "note", null, 0, null, null, null, null));
		store.put(1, "Node", 0, "root", 1);
		store.put(2, "Folder", 1, "f", 1);
		store.put(3, "Note", 2, "n", 1);
		store.put(4, "Node", 1, "x", 1);
		scope = Fixtures.scope();
		bm = new BasicBeanManager(scope, reg);
	}

	@Test
	public void getsBeanThroughHandleAndReloadsWhenStoredTimestampIsNewer() throws Exception
	{
		// With no id parameter yet, the handle node resolves no bean.
		assertNull(bm.getBeanRO("node"));
		Fixtures.request.setParameter("id", "1");
		Node n = (Node) bm.getBeanRO("node");
		assertEquals("root", n.name);
		// Both maps are the very instances held by the handle's constant resolvers.
		assertSame(initMap, n.initParams);
		assertSame(loadMap, n.loadParams);
		assertSame(n, scope.getAttribute(Scope.REQUEST, "node"));
		assertEquals("root", ((Node) bm.getBeanRW("first")).name);
		assertNotNull(scope.getAttribute(Scope.SESSION, "first"));

		// Changing the row but keeping timestamp 1 does not reload the cached bean after commit; a
		// timestamp past the manager's clock makes the next get reload the same instance in place.
		store.put(1, "Node", 0, "same time", 1);
		bm.commit();
		assertSame(n, bm.getBeanRO("node"));
		assertEquals("root", n.name);
		store.put(1, "Node", 0, "renamed", bm.getNow() + 1000);
		bm.commit();
		assertSame(n, bm.getBeanRO("node"));
		assertEquals("renamed", n.name);

		bm.unloadBean("node");
		assertNull(scope.getAttribute(Scope.REQUEST, "node"));
		try {
			bm.getBeanRO("nope");
			fail();
		} catch (BeanException e) {
			assertEquals("notdef", e.getReasonCode());
			assertEquals("get", e.getOperationName());
		}
	}

	@Test
	public void readsRealSubTypeByTypeAndIdUnderReadCheck() throws Exception
	{
		// Asked for Node 2, the manager builds a Folder, the type the storage resolves for that
		// id.
		assertTrue(bm.readBeanRO("Node", 2, null, null) instanceof Folder);
		Node x = (Node) bm.readBeanRW("Node", 4, null, null);
		assertEquals("x", x.name);
		assertSame(x, bm.readBeanRO("Node", 4, null, null));

		nodeAuth.denied.add(Authorizer.ACT_READ);
		try {
			bm.readBeanRO("Node", 1, null, null);
			fail();
		} catch (AuthorizationException e) {
			assertEquals(Authorizer.ACT_READ, e.getActionName());
		}
		// The given authorizer replaces the type's.
		assertEquals("root",
			((Node) bm.readBeanRO("Node", 1, null, null, new BasicAuthorizer())).name);
	}

	@Test
	public void readErrors() throws Exception
	{
		// Id 99 has no row, so the resolver finds no type; row 1 holds a Node, which cannot be
		// read as a Folder, and the message names the actual type and then the requested one; Nope
		// is not registered.
		assertReadError("typeres", "error resolving type (Node,99)", "Node", 99);
		assertReadError("typecast", "invalid type cast (Node -> Folder)", "Folder", 1);
		assertReadError("notdef", "type \"Nope\" not defined", "Nope", 1);
	}

	private void assertReadError(String reason, String text, String type, int id)
	{
		try {
			bm.readBeanRO(type, id, null, null);
			fail();
		} catch (ResourceException e) {
			assertEquals(reason, e.getReasonCode());
			assertEquals(text, e.getMessage());
			assertEquals("read", ((BeanException) e).getOperationName());
		}
	}

	@Test
	public void createsBeansUnderParentWithAllocatedIds() throws Exception
	{
		Fixtures.request.setParameter("id", "2");
		// With id 2 in the request, handle node yields Folder 2 as the parent; the new Note gets
		// id 11 and lands in the request attribute note, and the next Node takes 12 from the
		// shared allocator.
		Node note = (Node) bm.addBeanRW("note", "node");
		assertEquals(11, note.getId());
		assertEquals(2, note.getParentId());
		assertSame(note, scope.getAttribute(Scope.REQUEST, "note"));
		assertEquals(12, bm.createBeanRW("Node", null, 0, null, null).getId());
		assertTrue(bm.commit());
		assertEquals("Note", store.resolveType(11));
		assertEquals(2, store.rows.get(11)[1]);
		assertEquals("Node", store.resolveType(12));
	}

	@Test
	public void createChecksTypesAndParentType() throws Exception
	{
		// MemoryStorage names Node as every type's parent, and Note, a separate root type, is no
		// sub-type of Node, so it is refused as a parent; Folder is a sub-type and is accepted.
		assertCreateError("ptype", "invalid parent type (required \"Node\" or subtype)", "Node", "Note");
		assertCreateError("notdef", "type \"Nope\" not defined", "Nope", null);
		assertCreateError("notdef", "type \"Nope\" not defined", "Node", "Nope");
		assertEquals(11, bm.createBean("Note", "Folder", 2, null, null));
	}

	private void assertCreateError(String reason, String text, String type, String parentType)
	{
		try {
			bm.createBean(type, parentType, 1, null, null);
			fail();
		} catch (ResourceException e) {
			assertEquals(reason, e.getReasonCode());
			assertEquals(text, e.getMessage());
		}
	}

	@Test
	public void copiesShallowAndDeepWithChildTypeFilter() throws Exception
	{
		// A shallow copy takes id 11 and copies the name through Node.createCopy, adding one row
		// to the four seeded ones.
		Node copy = (Node) bm.createBeanCopyRW("Node", "Node", 1, 0, null, null, false, null);
		assertEquals(11, copy.getId());
		assertEquals("root", copy.name);
		bm.commit();
		assertEquals(5, store.rows.size());

		bm.createBeanCopy("Node", "Node", 1, 0, null, null, true, null);
		bm.commit();
		// 12 copies 1; its children 2 and 4 and the grandchild 3 are copied under the new ids.
		assertEquals(9, store.rows.size());
		// Children are visited in ascending id, so the deep copy numbers Folder 2 as 13, its Note
		// 3 as 14 and Node 4 as 15.
		assertEquals("Folder", store.resolveType(13));
		assertEquals(12, store.rows.get(13)[1]);
		assertEquals("Note", store.resolveType(14));
		assertEquals(13, store.rows.get(14)[1]);
		assertEquals(12, store.rows.get(15)[1]);

		bm.createBeanCopy("Node", "Node", 1, 0, null, null, true, "Node");
		bm.commit();
		// Notes are left out at every level.
		assertEquals(12, store.rows.size());
		assertEquals(Arrays.asList("Node", "Folder", "Node"), Arrays.asList(
			store.resolveType(16), store.resolveType(17), store.resolveType(18)));
	}

	@Test
	public void commitSavesChangedBeansAndAbortClearsThem() throws Exception
	{
		Node x = (Node) bm.readBeanRW("Node", 4, null, null);
		x.setName("x2");
		bm.createBeanRW("Note", "Node", 1, null, null);
		long before = bm.getNow();
		assertTrue(bm.commit());
		assertTrue(bm.getNow() > before);
		assertEquals("x2", store.rows.get(4)[2]);
		assertEquals("Note", store.resolveType(11));
		assertFalse(bm.commit());

		x.setName("x3");
		// abort drops the pending change and resets the bean's id to 0, so a later commit has
		// nothing to save and the stored name stays x2.
		bm.abort();
		assertFalse(x.getChanged());
		assertEquals(0, x.getId());
		assertFalse(bm.commit());
		assertEquals("x2", store.rows.get(4)[2]);
	}

	@Test
	public void commitChecksEveryChangeBeforeWriting() throws Exception
	{
		// Node 4 and Node 1 are modified, and a Note and a Node are added; Note has no authorizer,
		// so the refusal falls on Node 12's add. No row is written because every change is checked
		// before any save.
		nodeAuth.denied.add(Authorizer.ACT_ADD);
		((Node) bm.readBeanRW("Node", 4, null, null)).setName("x2");
		((Node) bm.readBeanRW("Node", 1, null, null)).setName("root2");
		bm.createBeanRW("Note", "Node", 1, null, null);
		bm.createBeanRW("Node", null, 0, null, null);
		try {
			bm.commit();
			fail();
		} catch (AuthorizationException e) {
			assertEquals("com.pelvalin.newadi.AuthorizationException: not authorized"
				+ " (notauth @Node #12 add)", e.toString());
		}
		assertTrue(store.writes.isEmpty());
	}

	@Test
	public void deleteRemovesWholeSubtreeUnderRemoveCheckOnly() throws Exception
	{
		// Modify is denied, yet the delete goes through because deleting checks remove only; the
		// three descendants are deleted before the root, so delete 1 is the fourth write.
		nodeAuth.denied.add(Authorizer.ACT_MODIFY);
		Node root = (Node) bm.readBeanRW("Node", 1, null, null);
		root.delete();
		assertTrue(bm.commit());
		assertTrue(store.rows.isEmpty());
		assertEquals("delete 1", store.writes.get(3));
		assertEquals(0, root.getId());

		store.put(1, "Node", 0, "root", 1);
		// Denying remove makes commit fail and keeps the re-seeded root row.
		nodeAuth.denied.add(Authorizer.ACT_REMOVE);
		bm.readBeanRW("Node", 1, null, null).delete();
		try {
			bm.commit();
			fail();
		} catch (AuthorizationException e) {
			assertEquals(Authorizer.ACT_REMOVE, e.getActionName());
		}
		assertEquals(1, store.rows.size());
	}

	@Test
	public void beanIsChangedFromCreateOrChangeUntilSaved() throws Exception
	{
		// A bean is changed from create or setName until save clears its flags; save answers false
		// when nothing changed, and delete sets both changed and delete.
		Node n = new Node();
		assertFalse(n.getChanged());
		n.create(5, 1, null, scope, 100);
		assertTrue(n.getChanged() && n.getCreate());
		assertTrue(n.save(store));
		assertFalse(n.getChanged() || n.getCreate());
		assertFalse(n.save(store));
		n.setName("y");
		assertTrue(n.getChanged());
		n.save(store);
		n.delete();
		assertTrue(n.getChanged() && n.getDelete());
	}
}
