/*
 * Compiles the project into WebContent/WEB-INF/classes by way of the shared compile routine.
 */
package com.mirirel.ant.funnel.webapp;

import com.mirirel.ant.funnel.core.CompileBase;

import java.io.File;

import org.apache.tools.ant.BuildException;

public final class WebappCompile extends CompileBase {

  @Override
  public void execute() throws BuildException {
    File webapp = new File("WebContent");
    File webappBin = new File(webapp, "WEB-INF/classes");
    super.doCompile(webappBin);
  }

}
