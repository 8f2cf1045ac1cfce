package com.mirirel.ant.funnel.lib;

import com.mirirel.ant.funnel.Constants;
import com.mirirel.ant.funnel.util.IvyCommons;
import com.mirirel.ant.funnel.util.Projects;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.ivy.ant.IvyFindRevision;
import org.apache.ivy.ant.IvyInfo;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.FilenameSelector;

/**
 * Copies today's integration release of the library into the lib folder of a local Web application.
 */
public final class LibDeployLocal extends Task {

  /**
   * The location of the local Web application
   */
  private String webapp = null;

  /**
   * Set the location of the Web app
   */
  public void setWebapp(String webapp) {
    this.webapp = webapp;
  }

  /**
   * Copy today's release into the <code>WEB-INF/lib</code> folder of
   * the local web application.
   */
  @Override
  public void execute() throws BuildException {
    Project project = getProject();

    // Check library is available
    String webapp = this.webapp;
    // The webapp attribute takes precedence over the local.webapp property.
    if (webapp == null) {
      webapp = project.getProperty("local.webapp");
      if (webapp == null) {
        throw new BuildException("Location of the Web application folder must be specified using the 'webapp' attribute or the 'local.webapp' property.");
      }
    }

    // Check directory for today's library
    File lib = new File(webapp, Constants.WEBAPP_LIB);
    // A missing lib folder only causes a warning, and the task carries on.
    if (!lib.exists()) {
      log("The lib folder '"+lib.getAbsolutePath()+"' does not exists!", Project.MSG_WARN);
    }

    // Check for directory for today's release
    File todaysRelease = new File(Constants.RELEASE+'/'+Projects.today());
    // Releases are stored in folders named by date under the release folder, so only a release
    // made today is deployed.
    if (!todaysRelease.exists()) {
      throw new BuildException("No release were created today, create an integration before running this task");
    }

    IvyCommons.loadIvySettings(project);

    // Get information from the Ivy descriptor file
    IvyInfo info = Projects.newTask(this, IvyInfo.class);
    info.execute();

    String organisation = project.getProperty("ivy.organisation");
    String module = project.getProperty("ivy.module");

    // Find the lastest revision
    this.findLatestRevision(organisation, module);

    // Find today's release
    String revision = project.getProperty("ivy.revision");
    // The jar name is built as module-revision.jar. For example, module "flint" at revision
    // "1.2.3" gives flint-1.2.3.jar.
    File latest = new File(todaysRelease, module+'-'+revision+".jar");
    if (!latest.exists()) {
      throw new BuildException("Unable to find "+latest.getName()+" - generate a new integration.");
    }

    // delete any existing version
    this.deletePrevious(lib, module);

    // copy today's release as the latest version
    this.copyLatest(latest, lib);
  }

  /**
   * Finds the latest integration version.
   */
  private void findLatestRevision(String organisation, String module) {
    IvyFindRevision find = Projects.newTask(this, IvyFindRevision.class);
    find.setOrganisation(organisation);
    find.setModule(module);
    // Looking up "latest.integration" sets ivy.revision, which is read by execute after this call.
    find.setRevision("latest.integration");
    find.execute();
  }

  /**
   * Deletes any existing jar.
   */
  private void deletePrevious(File lib, String module) {
    Delete delete = Projects.newTask(this, Delete.class);
    FileSet previous = new FileSet();
    previous.setDir(lib);
    previous.setErrorOnMissingDir(false);
    // Every jar of this module already in lib is removed so that only one version stays after the
    // copy; a revision must follow the hyphen, so another library such as module-extras stays.
    previous.setIncludes(module + "-*");
    FilenameSelector revisions = new FilenameSelector();
    revisions.setRegex("^" + Pattern.quote(module) + "-[0-9]");
    previous.addFilename(revisions);
    delete.addFileset(previous);
    delete.execute();
  }

  /**
   * Copies today's release as the latest version in the web application
   */
  private void copyLatest(File latest, File lib) {
    Copy copy = Projects.newTask(this, Copy.class);
    copy.setFile(latest);
    copy.setTodir(lib);
    copy.execute();
  }
}
