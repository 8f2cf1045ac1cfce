package com.mirirel.ant.funnel.webapp;

import org.apache.tools.ant.Task;

/**
 * Deploy the static files and the libraries to the local webapp.
 */
abstract class DeployLocalBase extends Task {

  /**
   * The location of the local webapp.
   */
  protected String webapp;

  /**
   * Configuration mode.
   */
  protected String mode = "local";

  /**
   * If true, sync files rather than copy them.
   */
  protected boolean sync = true;

  /**
   * When left null, subclasses fall back to the local.webapp property and fail if that is unset
   * too.
   */
  public void setWebapp(String webapp) {
    this.webapp = webapp;
  }

  /**
   * Selects which "*-mode.*" config files are deployed.
   */
  public void setMode(String mode) {
    this.mode = mode;
  }

  public void setSync(boolean sync) {
    this.sync = sync;
  }

}
