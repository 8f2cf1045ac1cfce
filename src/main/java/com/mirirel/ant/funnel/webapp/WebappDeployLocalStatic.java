package com.mirirel.ant.funnel.webapp;

import com.mirirel.ant.funnel.util.Projects;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Sync;
import org.apache.tools.ant.types.FileSet;

/**
 * Deploy the static files to the local webapp.
 */
public class WebappDeployLocalStatic extends DeployLocalBase {

  @Override
  public void execute() throws BuildException {
    Project project = getProject();

    String webapp = this.webapp;
    if (webapp == null) {
      webapp = project.getProperty("local.webapp");

      if (webapp == null)
        throw new BuildException("Location of the Web application folder must be specified using the 'webapp' attribute or the 'local.webapp' property.");
    }

    File local = new File(webapp);
    File webcontent = new File("WebContent");
    // Missing WebContent fails the build.
    if (!webcontent.exists())
      throw new BuildException("No static to deploy: WebContent does not exist!");

    // Copy top-level files
    for (File f : webcontent.listFiles()) {
      // Each top-level folder is handled on its own; WEB-INF is skipped here because its config
      // folder needs mode filtering.
      if (f.isDirectory()) {
        if (!"WEB-INF".equals(f.getName())) {
          File dir = new File(webapp, f.getName());
          // Skips .less files, everything under "_" and Thumbs.db; in sync mode the preserve
          // filter keeps target files directly under "_" from being deleted.
          syncOrCopyDirExcept(f, dir, "**/*.less _/ **/Thumbs.db", "_/*");
        }
      } else {
        // Top-level files are copied one by one and never removed from the target, even in sync
        // mode.
        copyFileTodir(f, local);
      }
    }

    // Copy WEB-INF files
    File webInf = new File(webcontent, "WEB-INF");
    File localWebInf = new File(local, "WEB-INF");
    if (!webInf.exists())
      throw new BuildException("WebContent/WEB-INF does not exist!");
    for (File f : webInf.listFiles()) {
      if (f.isDirectory()) {
        // config is skipped here and deployed last with mode filtering.
        if (!"config".equals(f.getName())) {
          File dir = new File(localWebInf, f.getName());
          syncOrCopyDirExcept(f, dir, "**/Thumbs.db", null);
        }
      } else {
        copyFileTodir(f, localWebInf);
      }
    }

    // Copy config
    File config = new File(webInf, "config");
    File localConfig = new File(localWebInf, "config");
    syncOrCopyConfig(config, localConfig);
  }

  private void copyFileTodir(File file, File dir) {
    Copy copy = Projects.newTask(this, Copy.class);
    copy.setFile(file);
    copy.setTodir(dir);
    copy.execute();
  }

  /**
   * Sync or copy the directory with the given excludes; the preserve filter only applies when syncing.
   *
   * <p>If <code>preserve</code> is <code>null</code>, no filter is applied.
   *
   * @param from     The source directory
   * @param to       The target directory
   * @param excludes The exclude filter
   * @param preserve The preserve filter
   */
  private void syncOrCopyDirExcept(File from, File to, String excludes, String preserve) {
    // preserve is ignored when copying, since a copy never deletes target files.
    if (this.sync) {
      syncDirExcept(from, to, excludes, preserve);
    } else {
      copyDirExcept(from, to, excludes);
    }
  }

  private void syncDirExcept(File from, File to, String excludes, String preserve) {
    Sync sync = Projects.newTask(this, Sync.class);
    FileSet fs = new FileSet();
    fs.setDir(from);
    fs.setExcludes(excludes);
    if (preserve != null) {
      Sync.SyncTarget target = new Sync.SyncTarget();
      target.setIncludes(preserve);
      sync.addPreserveInTarget(target);
    }
    sync.addFileset(fs);
    sync.setTodir(to);
    sync.execute();
  }

  private void copyDirExcept(File from, File to, String excludes) {
    Copy copy = Projects.newTask(this, Copy.class);
    FileSet fs = new FileSet();
    fs.setDir(from);
    fs.setExcludes(excludes);
    copy.addFileset(fs);
    copy.setTodir(to);
    copy.execute();
  }

  private void syncOrCopyConfig(File from, File to) {
    if (this.sync) {
      syncDirConfig(from, to);
    } else {
      copyDirConfig(from, to);
    }
  }

  /**
   * Sync the directory while ensuring that the target folder only
   * contain the relevant XML files depending on mode
   */
  private void syncDirConfig(File from, File to) {
    // Sync
    Sync sync = Projects.newTask(this, Sync.class);
    // Target generic or mode-specific files from source
    FileSet without = new FileSet();
    without.setDir(from);
    // "*-*.*" drops every top-level name with a hyphen before a dot, leaving the generic files;
    // the second set adds back those for the current mode. With mode "local", services.xml and
    // services-local.xml are kept, services-prod.xml is not.
    without.setExcludes("*-*.*");
    FileSet with = new FileSet();
    with.setDir(from);
    with.setIncludes("*-"+this.mode+".*");
    // Then sync
    sync.addFileset(without);
    // In sync mode, config files for other modes already in the target are deleted.
    sync.addFileset(with);
    sync.setTodir(to);
    sync.execute();
  }

  /**
   * Copy the directory ensuring that the target folder only
   * contain the relevant XML files depending on mode
   */
  private void copyDirConfig(File from, File to) {
    // Copy
    Copy copy = Projects.newTask(this, Copy.class);
    // Target generic or mode-specific files from source
    FileSet without = new FileSet();
    without.setDir(from);
    // Same selection as the sync, but files for other modes already in the target stay.
    without.setExcludes("*-*.*");
    FileSet with = new FileSet();
    with.setDir(from);
    with.setIncludes("*-"+this.mode+".*");
    // Then copy
    copy.addFileset(without);
    copy.addFileset(with);
    copy.setTodir(to);
    copy.execute();

  }

}
