/*
 * Defines a resource error for a denied action, which always carries the fixed "notauth" reason
 * and keeps the action name so it can be appended to the resource message.
 */
package com.pelvalin.newadi;

public class AuthorizationException extends ResourceException {

  private static final String REASON = "notauth";

  private String actionName;

  public AuthorizationException(Resource resource, String actName, String msg, Throwable cause) {
    super(resource, REASON, msg, cause);
    actionName = actName;
  }

  public AuthorizationException(Resource resource, String actName, String msg) {
    super(resource, REASON, msg);
    actionName = actName;
  }

  public String getActionName() { return actionName; }

  protected void getResourceMsg(StringBuffer m) {
    super.getResourceMsg(m);
    // A null action adds nothing, and an action of "read" adds " read" after the superclass text.
    if (actionName != null) {
      m.append(' ').append(actionName);
    }
  }

}
