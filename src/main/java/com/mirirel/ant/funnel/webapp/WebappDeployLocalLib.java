/*
 * Fills WEB-INF/lib of a local webapp from the lib folder. It either mirrors that folder or copies
 * it, as the sync flag says. The webapp location comes from the webapp attribute, or failing that
 * from the local.webapp property. The build fails when neither is set. When there is no lib
 * folder, it logs a warning and does nothing.
 */
package com.mirirel.ant.funnel.webapp;

import com.mirirel.ant.funnel.util.Projects;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.Sync;
import org.apache.tools.ant.types.FileSet;

/**
 * Synchronise the libraries in WEB-INF/lib of the local webapp.
 *
 */
public class WebappDeployLocalLib extends DeployLocalBase {

  @Override
  public void execute() throws BuildException {
    Project project = getProject();

    String webapp = this.webapp;
    // The attribute wins over the property.
    if (webapp == null) {
      webapp = project.getProperty("local.webapp");
      if (webapp == null)
        throw new BuildException("Location of the Web application folder must be specified using the 'webapp' attribute or the 'local.webapp' property.");
    }

    File local = new File(webapp);
    // The relative path resolves against the JVM working directory, not the Ant basedir.
    File thirdparty = new File("lib");
    if (thirdparty.exists()) {
      File lib = new File(local, "WEB-INF/lib");
      makeDirectory(lib);
      // Ant's Sync also deletes files in the target that are not in the source set, while Copy
      // leaves them.
      if (this.sync) {
        syncLib(thirdparty, lib);
      } else {
        copyLib(thirdparty, lib);
      }
    } else {
      log("No library to sync, you might need to retrieve them first", Project.MSG_WARN);
    }
  }

  private void makeDirectory(File dir) {
    Mkdir mkdir = Projects.newTask(this, Mkdir.class);
    mkdir.setDir(dir);
    mkdir.execute();
  }

  private void syncLib(File thirdparty, File lib) {
    Sync sync = Projects.newTask(this, Sync.class);
    sync.setTodir(lib);
    FileSet libs = new FileSet();
    libs.setDir(thirdparty);
    // Jars matching servlet-api-* are left out. Under sync, any already in the target are removed.
    libs.setExcludes("servlet-api-*"); // We don't want these...
    sync.addFileset(libs);
    sync.execute();
  }

  private void copyLib(File thirdparty, File lib) {
    Copy copy = Projects.newTask(this, Copy.class);
    copy.setTodir(lib);
    FileSet libs = new FileSet();
    libs.setDir(thirdparty);
    libs.setExcludes("servlet-api-*"); // We don't want these...
    copy.addFileset(libs);
    copy.execute();
  }

}
