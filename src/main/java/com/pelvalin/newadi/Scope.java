/*
 * Wraps a servlet request, session and context plus a log4j logger repository, and reads or writes
 * named attributes in whichever of the three stores a scope bitmask selects. Reads try request,
 * then session, then context, and return the first non-null value. Writes and removes apply to
 * every selected store. getOrCreateAttribute combines both: it reads first, and when nothing is
 * found it builds an instance with the class's no-argument constructor and writes it.
 */
package com.pelvalin.newadi;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

public class Scope {
  private ServletContext context;
  private HttpSession session;
  private HttpServletRequest request;
  private LoggerRepository loggerRepository;

  /**
   * Scope values are bit flags meant to be OR-ed together. For example, REQUEST|CONTEXT = 5
   * selects the request and the context but skips the session. NONE selects no store, so reads
   * return null and writes do nothing.
   */
  public static final int NONE = 0;
  public static final int REQUEST = 1;
  public static final int SESSION = 2;
  public static final int CONTEXT = 4;

  public Scope(ServletContext context, HttpSession session, HttpServletRequest request, LoggerRepository lr) {
    this.context = context;
    this.session = session;
    this.request = request;
    this.loggerRepository = lr;   
  }

  /**
   * The first non-null value wins. With scope 7 and the name set in both the session and the
   * context, the session value is returned. When nothing matches, rv is still null.
   */
  public Object getAttribute(int scope, String name) {
    Object rv = null;
    if ((scope & REQUEST) != 0
      && (rv = request.getAttribute(name)) != null)
        return rv;
    if ((scope & SESSION) != 0
      && (rv = session.getAttribute(name)) != null)
        return rv;
    if ((scope & CONTEXT) != 0
      && (rv = context.getAttribute(name)) != null)
        return rv;
    return rv;
  }

  public boolean hasAttribute(int scope, String name) {
    if (getAttribute(scope, name) != null)
      return true;
    return false;
  }

  /**
   * The value is written to every selected store, not only the first one, so a later read through
   * a narrower scope still finds it.
   */
  public void setAttribute(int scope, String name, Object obj) {
    if ((scope & REQUEST) != 0)
      request.setAttribute(name, obj);
    if ((scope & SESSION) != 0)
      session.setAttribute(name, obj);
    if ((scope & CONTEXT) != 0)
      context.setAttribute(name, obj);
  }

  public void removeAttribute(int scope, String name) {
    if ((scope & REQUEST) != 0)
      request.removeAttribute(name);
    if ((scope & SESSION) != 0)
      session.removeAttribute(name);
    if ((scope & CONTEXT) != 0)
      context.removeAttribute(name);
  }

  /**
   * When the attribute is missing, a new instance is created and stored under every selected
   * scope. Any failure during construction is logged and yields null. With NONE the object is
   * stored nowhere, so each call builds a fresh one.
   */
  public Object getOrCreateAttribute(int scope, String name, Class cc) {
    Object rv;
    if ((rv = getAttribute(scope, name)) != null)
      return rv;
    try {
      rv = cc.newInstance();
      setAttribute(scope, name, rv);
      return rv;
    } catch (Exception ee) {
      getLogger().error("Error instantiating attribute: ", ee);
      return null;
    }
  }

  /**
   * An unknown class name is logged and returns null rather than throwing.
   */
  public Object getOrCreateAttribute(int scope, String name, String ccName) {
    try {
      Class cc = Class.forName(ccName);
      return getOrCreateAttribute(scope, name, cc);
    } catch (ClassNotFoundException ee) {
      getLogger().error("Error instantiating attribute: ", ee);
      return null;
    }
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpSession getSession() {
    return session;
  }

  public ServletContext getContext() {
    return context;
  }

  public Logger getLogger(String loggerName) {
    return loggerRepository.getLogger(loggerName);
  }

  public LoggerRepository getLoggerRepository() {
    return loggerRepository;
  }

  /**
   * Errors from this class are logged under a logger named after Scope, taken from the shared
   * repository.
   */
  private Logger getLogger() {
    return getLogger(Scope.class.getName());
  }
}
