/*
 * Tests build a Scope through scope(), which leaves its request in a static field so parameters
 * can be added later. They register bean types with MemoryStorage serving as both storage and type
 * resolver. The storage's getParentType and getIdEnumerator drive the register's child sets and
 * the manager's subtree walks, while Gate and Counting decide per action or count batch calls.
 */
package com.pelvalin.newadi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.apache.log4j.LogManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * What a calling web application hands the library: bean classes, an in-memory storage that is
 * also the type resolver, authorizers; and what the container hands it: the scope and java:comp/env.
 */
public class Fixtures
{
	/**
	 * Replaced on each scope() call, so parameters set here reach only the newest scope.
	 */
	public static MockHttpServletRequest request;

	public static Scope scope()
	{
		MockServletContext context = new MockServletContext();
		request = new MockHttpServletRequest(context);
		return new Scope(
			context, new MockHttpSession(context), request, LogManager.getLoggerRepository());
	}

	/** Binds java:comp/env/NAME in Tomcat's naming, as the servlet container does. */
	public static void bindEnv(String name, Object value) throws NamingException
	{
		// Sets the JNDI initial context factory for the whole JVM to Tomcat's java: URL context
		// factory.
		System.setProperty(
			"java.naming.factory.initial", "org.apache.naming.java.javaURLContextFactory");
		InitialContext ic = new InitialContext();
		try {
			// After the first call the subcontexts exist, and creating them throws
			// NameAlreadyBoundException, which is ignored so bindEnv can run again; rebind then
			// replaces any earlier value.
			ic.createSubcontext("java:comp");
			ic.createSubcontext("java:comp/env");
		} catch (NameAlreadyBoundException e) {
		}
		ic.rebind("java:comp/env/" + name, value);
	}

	public static class Node extends BasicManageableBean
	{
		public String name;
		public Map initParams;
		public Map loadParams;

		public String getType() {return "Node";}

		public void init(BeanStorage storage, Map params, Scope scope) throws BeanException
		{
			super.init(storage, params, scope);
			// params is recorded after the base init so tests can compare it with the handle's
			// map.
			initParams = params;
		}

		public boolean load(int id, BeanLoader loader, Map params, Scope scope, long timestamp)
			throws BeanException
		{
			// Recorded before the base load, so the map is kept even if loading throws.
			loadParams = params;
			return super.load(id, loader, params, scope, timestamp);
		}

		public void createCopy(int id, int parentId, ManageableBeanRO src, Map params, Scope scope,
			long timestamp) throws BeanException
		{
			super.createCopy(id, parentId, src, params, scope, timestamp);
			// The name is copied from the source here, and the copy tests in BeanManagerTest check
			// it.
			name = ((Node) src).name;
		}

		public void setName(String value)
		{
			name = value;
			// setChanged marks the bean, so the next commit saves the name.
			setChanged();
		}
	}

	public static class Folder extends Node
	{
		public String getType() {return "Folder";}
	}

	public static class Note extends Node
	{
		public String getType() {return "Note";}
	}

	/** Rows by id: {type, parent id, name, timestamp}; nodes and notes live under a node. */
	public static class MemoryStorage implements BeanStorage, TypeResolver
	{
		/**
		 * TreeMap keeps the ids ascending, so id enumerations and subtree copies visit rows in id
		 * order.
		 */
		public Map<Integer, Object[]> rows = new TreeMap<>();
		public List<String> writes = new ArrayList<>();
		public BeanRegister register;

		public MemoryStorage(BeanRegister register) {this.register = register;}

		public void put(int id, String type, int parentId, String name, long ts)
		{
			rows.put(id, new Object[] {type, parentId, name, ts});
		}

		public String resolveType(int id)
		{
			Object[] row = rows.get(id);
			// A missing row gives null, which the manager reports with reason typeres.
			return row == null ? null : (String) row[0];
		}

		public boolean typeSupported(String type) {return true;}

		/**
		 * Every type names Node as its parent, which fills the register's child type sets.
		 */
		public String getParentType(String type) {return "Node";}

		public long getTimestamp(String type, int id)
		{
			Object[] row = rows.get(id);
			// Gives -1 for a missing row; stored timestamps are boxed longs.
			return row == null ? -1 : (Long) row[3];
		}

		public boolean loadBean(ManageableBeanRO bean)
		{
			// Assumes the row exists; the parent id and name are copied into the bean.
			Object[] row = rows.get(bean.getId());
			((Node) bean).parent_id = (Integer) row[1];
			((Node) bean).name = (String) row[2];
			return true;
		}

		public boolean saveBean(ManageableBeanRW bean)
		{
			// Inserts and updates alike rewrite the whole row and log save with the id.
			put(bean.getId(), bean.getType(), bean.getParentId(), ((Node) bean).name,
				bean.getTimestamp());
			writes.add("save " + bean.getId());
			return true;
		}

		public void deleteBean(String type, int id, long timestamp)
		{
			rows.remove(id);
			writes.add("delete " + id);
		}

		public BeanBatchLoader getBatchLoader(String type, int parentId) {return null;}

		public BeanIdEnumerator getIdEnumerator(final String type, final int parentId)
		{
			// Ids are gathered when the enumerator is made: only rows whose parent id equals
			// parentId and whose type is type or one of its sub-types, so Note rows drop out when
			// type is Node.
			final List<Integer> ids = new ArrayList<>();
			for (Map.Entry<Integer, Object[]> e : rows.entrySet())
				if (e.getValue()[1].equals(parentId)
					&& register.isSubType((String) e.getValue()[0], type))
					ids.add(e.getKey());
			return new BeanIdEnumerator() {
				int pos = -1;
				public void begin() {}
				public void end() {}
				// pos starts before the first id, so next must be called before getItemId.
				public boolean next() {return ++pos < ids.size();}
				public void setSort(String sort) {}
				public void setAscending(boolean ascending) {}
				public int getItemId() {return ids.get(pos);}
				public int getItemParentId() {return parentId;}
				public String getItemType() {return resolveType(ids.get(pos));}
			};
		}
	}

	/** Grants every action but the denied ones. */
	public static class Gate extends BasicAuthorizer
	{
		/**
		 * Mutable, so tests can deny actions after registering the gate.
		 */
		public Set<String> denied = new HashSet<>();

		public Gate(String... deny) {for (String a : deny) denied.add(a);}

		public boolean checkAuthorization(Resource resource, String action, Scope scope)
		{
			return !denied.contains(action);
		}
	}

	/** A batch authorizer giving a fixed answer, counting its batches. */
	public static class Counting extends BasicBatchAuthorizer
	{
		public boolean answer;
		public int inits, closes, checks;

		public Counting(boolean answer)
		{
			super(LogManager.getLoggerRepository());
			this.answer = answer;
		}

		/**
		 * BasicBatchAuthorizer calls these hooks; each one only counts, and the check also returns
		 * answer.
		 */
		protected boolean doCheckAuthorization(Resource resource, String action, Scope scope)
			throws ResourceException
		{
			checks++;
			return answer;
		}

		protected void doInit(Scope scope) {inits++;}

		protected void doClose() {closes++;}
	}
}
