/*
 * Runs an embedded Tomcat with one servlet that stores and reads Item beans in an in-memory H2
 * database. main works in a fixed order: logging, the item table, a bean register holding the Item
 * type and the item handle, then the Tomcat context with its naming entries and servlet, and at
 * last it blocks. The register is built once and shared by all requests, while ItemServlet builds
 * a new Scope and BasicBeanManager for each request.
 */
package com.pelvalin.example;

import com.pelvalin.newadi.BasicBeanManager;
import com.pelvalin.newadi.BeanHandleDescriptor;
import com.pelvalin.newadi.BeanRegister;
import com.pelvalin.newadi.RequestIdResolver;
import com.pelvalin.newadi.ResourceException;
import com.pelvalin.newadi.Scope;
import com.pelvalin.tools.db.DbIdAllocator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.apache.tomcat.util.descriptor.web.ContextResource;

/**
 * An example web application: embedded Tomcat with one servlet at /items that adds and reads
 * items through the bean manager, stored in an in-memory H2 database reached through JNDI.
 */
public class ExampleServer
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database open after its last connection closes, so the
	 * table created in main is still there when the data source connects later.
	 */
	static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception
	{
		BasicConfigurator.configure();
		LogManager.getRootLogger().setLevel(Level.INFO);
		LoggerRepository lr = LogManager.getLoggerRepository();

		try (Connection conn = DriverManager.getConnection(DB_URL, "sa", "")) {
			conn.createStatement().execute(
				"create table item (id int primary key, name varchar(200), ts bigint)");
		}

		BeanRegister register = new BeanRegister();
		// Item gets a database id allocator and ItemStorage; the two nulls stand where
		// BeanManagerTest passes an authorizer and a type resolver.
		register.registerRootType(
			Item.class, new DbIdAllocator("item", "id", lr), null, null, new ItemStorage(lr));
		// Handle item keeps its bean in the request attribute item and reads the bean id from the
		// request parameter id; without that parameter getBeanRO answers null, which the servlet
		// turns into a 404.
		register.registerHandle(new BeanHandleDescriptor(
			"item", "Item", Scope.REQUEST, "item", new RequestIdResolver(lr, "id"), 0,
			null, null, null, null));

		Tomcat tomcat = new Tomcat();
		tomcat.setHostname("localhost");
		// The port comes from the system property port, or 8080 when it is unset.
		tomcat.setPort(Integer.getInteger("port", 8080));
		tomcat.getConnector();
		tomcat.enableNaming();
		Context ctx = tomcat.addContext("", null);
		// The webapp loader must see the classes that exec:java loaded, Tomcat's naming among them.
		ctx.setParentClassLoader(ExampleServer.class.getClassLoader());

		// JDBCContextName holds the JNDI name of the data source resource defined next, whose H2
		// factory builds it from the same URL.
		ContextEnvironment env = new ContextEnvironment();
		env.setName("JDBCContextName");
		env.setType("java.lang.String");
		env.setValue("jdbc/example");
		ctx.getNamingResources().addEnvironment(env);
		ContextResource ds = new ContextResource();
		ds.setName("jdbc/example");
		ds.setType("org.h2.jdbcx.JdbcDataSource");
		ds.setDescription("example database");
		ds.setProperty("factory", "org.h2.jdbcx.JdbcDataSourceFactory");
		ds.setProperty("url", DB_URL);
		ds.setProperty("user", "sa");
		ds.setProperty("password", "");
		ds.setProperty("loginTimeout", "0");
		ctx.getNamingResources().addResource(ds);

		Tomcat.addServlet(ctx, "items", new ItemServlet(register));
		ctx.addServletMappingDecoded("/items", "items");
		tomcat.start();
		tomcat.getServer().await();
	}

	/**
	 * POST name=... adds an item and answers its id; GET id=N answers the item's id and name.
	 */
	public static class ItemServlet extends HttpServlet
	{
		private BeanRegister register;

		public ItemServlet(BeanRegister register) {this.register = register;}

		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
		{
			// req.getSession() creates a session if none exists yet, so every scope has a session
			// to hold attributes.
			Scope scope = new Scope(
				getServletContext(), req.getSession(), req, LogManager.getLoggerRepository());
			BasicBeanManager manager = new BasicBeanManager(scope, register);
			resp.setContentType("text/plain");
			try {
				if ("POST".equals(req.getMethod())) {
					Item item = (Item) manager.addBeanRW("item", null);
					item.setName(req.getParameter("name"));
					manager.commit();
					resp.getWriter().println(item.getId());
				} else {
					Item item = (Item) manager.getBeanRO("item");
					if (item == null) {
						resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no id given");
						return;
					}
					resp.getWriter().println(item.getId() + " " + item.getName());
				}
			} catch (ResourceException e) {
				// Any ResourceException, BeanException among them, answers 400 with the
				// exception's text.
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				resp.getWriter().println(e.toString());
			}
		}
	}
}
