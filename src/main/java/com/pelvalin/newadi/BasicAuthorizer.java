package com.pelvalin.newadi;

/**
 * Basic (non-batch) authorizer. Always authorizes.
 */
public class BasicAuthorizer implements Authorizer {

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
  throws AuthorizationException, ResourceException {
  
    // Goes through checkAuthorization, so a subclass that overrides only that method also controls
    // this one. Here checkAuthorization always returns true, so this never throws.
    if (!checkAuthorization(resource, action, runtimeScope)) {
      throw new AuthorizationException(resource, action, "not authorized");
    }
  
  }
  
  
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
  throws ResourceException {
  
    // authorized by default
  
    return true;
  
  }
  

}
