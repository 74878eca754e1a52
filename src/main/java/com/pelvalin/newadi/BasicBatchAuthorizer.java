package com.pelvalin.newadi;

import org.apache.log4j.spi.LoggerRepository;

/**
 * Basic implementation of BatchAuthorizer
 */
public abstract class BasicBatchAuthorizer
  extends BasicResource
  implements BatchAuthorizer
{

  /**
   * True between init() and close(); lets a caller open one batch and run several checks in it.
   */
  private boolean inited = false;

  /**
   * Class constructor.
   */
  public BasicBatchAuthorizer(LoggerRepository lr) {
    super(lr);
  }
  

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

    // Only a call that finds no open batch opens one, and only that call closes it again; a batch
    // the caller opened stays open.
    boolean tmpinit = !inited;
    boolean ret = false;

    if (tmpinit) {
      // Runs outside the try, so if doInit fails nothing is closed.
      init(runtimeScope);
    }

    try {
      ret = doCheckAuthorization(resource, action, runtimeScope);
    }
    finally {
      if (tmpinit) {
        // Runs even when the check throws, so a per-call batch is never left open.
        close();
      }
    }
    return ret;
  }

  /**
   * Initializes the batch query, based on runtime data specified in 'runtimeScope'.
   */
  public void init(Scope runtimeScope) throws ResourceException {
    if (!inited) {
      // Set only after doInit succeeds, so a failed init leaves inited false and can be retried.
      doInit(runtimeScope);
      inited = true;
    }
  }
  
  
  /**
   * Closes any resources used for processing the batch query,
   * allowing this instance to be reused for another batch
   * query.
   */
  public void close() {
    if (inited) {
      // close() without a prior init() does nothing; doClose runs once per opened batch.
      doClose();
      inited = false;
    }
  }
  

  /**
   * Performs the actual authorization check.
   */
  protected abstract boolean doCheckAuthorization(
    Resource resource,
    String action,
    Scope runtimeScope
  )
  throws ResourceException;

  /**
   * doInit - fall back method to be overriden to desired
   * functionality of init().
   */
  protected abstract void doInit (Scope runtimeScope) throws ResourceException;

  /**
   * doClose - fall back method to be overriden to desired
   * functionality of close().
   */
  protected abstract void doClose ();


}
