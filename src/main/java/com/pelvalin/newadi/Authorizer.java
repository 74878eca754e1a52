package com.pelvalin.newadi;

/**
 * The interface to access the authorization mechanism.
 */
public interface Authorizer {

  /**
   * Action name for reading a resource.
   */
  public static final String ACT_READ = "read";

  /**
   * Action name for modifying a resource.
   */
  public static final String ACT_MODIFY = "modify";

  /**
   * Action name for adding a resource.
   */
  public static final String ACT_ADD = "add";

  /**
   * Action name for removing a resource.
   */
  public static final String ACT_REMOVE = "remove";

  /**
   * Checks if the specified action on specified resource is allowed.
   * Returns 'true' if the action is authorized.
   * Returns 'false' if the action is not authorized.
   * Throws the {@link ResourceException} to specify that an error happened
   * during the authentication/authorization process -
   * it is not authorized in this case (raises the {@link AuthorizationException}).
   */
  public boolean checkAuthorization(
    Resource resource,
    String action,
    Scope runtimeScope
  )
  throws ResourceException;
  
  
  /**
   * Checks if the specified action on specified resource is allowed.
   * Returns normally if the action is authorized.
   * Throws the {@link AuthorizationException} to specify that
   * the action is not authorized.
   * Throws the {@link ResourceException} to specify that an
   * error happened during the authentication/authorization process -
   * it is not authorized in this case (raises the {@link AuthorizationException}).
   */
  public void assertAuthorization(
    Resource resource,
    String action,
    Scope runtimeScope
  )
  throws AuthorizationException, ResourceException;



}
