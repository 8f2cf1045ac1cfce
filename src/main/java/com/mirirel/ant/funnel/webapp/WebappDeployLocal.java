package com.mirirel.ant.funnel.webapp;

import com.mirirel.ant.funnel.util.Projects;

import org.apache.tools.ant.BuildException;

/**
 * Deploy both the static files and the libraries to the local webapp.
 */
public final class WebappDeployLocal extends DeployLocalBase {

  /**
   * Libraries first, then static files; each subtask gets the same settings and resolves a null
   * webapp on its own.
   */
  @Override
  public void execute() throws BuildException {
    // Sync libraries
    WebappDeployLocalLib lib = Projects.newTask(this, WebappDeployLocalLib.class);
    lib.setMode(this.mode);
    lib.setSync(this.sync);
    lib.setWebapp(this.webapp);
    lib.execute();

    // Sync Static
    WebappDeployLocalStatic stat = Projects.newTask(this, WebappDeployLocalStatic.class);
    stat.setMode(this.mode);
    stat.setSync(this.sync);
    stat.setWebapp(this.webapp);
    stat.execute();
  }

}
