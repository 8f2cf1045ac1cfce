package com.mirirel.ant.funnel.lib;

import com.mirirel.ant.funnel.util.IvyCommons;
import com.mirirel.ant.funnel.util.Projects;
import com.mirirel.ant.funnel.util.Sonar;

import java.io.File;

import org.apache.ivy.ant.IvyBuildNumber;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.LoadFile;

/**
 * Generates a milestone release and publishes it to the shared Ivy repository.
 */
public final class LibMilestone extends PublishLibraryToIvy {

  /**
   * If <code>true</code> create a properties file for Sonarqube.
   */
  private boolean sonar = false;

  /**
   * If <code>true</code> tag the Mercurial repository after creating milestone
   */
  private boolean tag = true;

  /**
   * Whether to tag the Mercurial repository
   *
   * @param tag Whether to tag or not
   */
  public void setTag(boolean tag) {
    this.tag = tag;
  }

  /**
   * Whether to build a sonar properties file
   *
   * @param sonar Whether to build the file.
   */
  public void setSonar(boolean sonar) {
    this.sonar = sonar;
  }

  /**
   * Generate a milestone release and publish it to the shared Ivy repository.
   *
   * <p>The release is generated after reading the revision number from the
   * <code>version.txt</code> file at the root of the project.
   */
  @Override
  public void execute() throws BuildException {
    Project project = getProject();

    // Prepare Ivy
    IvyCommons.loadIvySettings(project);

    // Try to identify the possible properties
    identifyModule();

    String organisation = project.getProperty("ivy.organisation");
    String module = project.getProperty("ivy.module");

    // Read the version number from the version.txt file
    LoadFile versionFile = new LoadFile();
    versionFile.setProject(project);
    versionFile.setTaskName(getTaskName());
    versionFile.setProperty("version");
    // The version is read from version.txt at the project root into the "version" property.
    versionFile.setSrcFile(new File("version.txt"));
    versionFile.execute();
    String version = project.getProperty("version");

    // Default to 0.1
    if (version == null) {
      version = "0.1";
    }
    // A line break at the end of version.txt is not part of the version
    version = version.trim();

    // Get the current revision
    IvyBuildNumber build = new IvyBuildNumber();
    build.setProject(project);
    build.setTaskName(getTaskName());
    build.setOrganisation(organisation);
    build.setModule(module);
    // The milestone number is computed as the next build of the given version and is stored in
    // ivy.new.revision.
    build.setRevision(version);
    build.execute();

    // Remove previous integrations of the project
    String localRoot = project.getProperty("ivy.local.default.root");
    Delete delete = new Delete();
    delete.setProject(project);
    delete.setTaskName(getTaskName());
    // The whole organisation/module folder of the local repository is removed, so earlier
    // integrations of this module no longer resolve.
    delete.setDir(new File(localRoot+"/"+organisation+"/"+module));
    delete.execute();

    // Build a new milestone release
    String newRevision = project.getProperty("ivy.new.revision");
    // Milestones go to the shared repository, unlike integrations.
    doPublish("milestone", "shared", newRevision);

    // Build the Sonar properties
    if (this.sonar) {
      log("Saving Sonar properties as sonar-project.properties", Project.MSG_INFO);
      Sonar.saveProperties(module, Projects.getProperty(project, "funnel.title", module), newRevision);
    }

    // Tag the repository with the Milestone
    if (this.tag) {
      log("Tag Mercurial with "+newRevision, Project.MSG_INFO);
      ExecTask exec = new ExecTask();
      exec.setProject(project);
      exec.setTaskName(getTaskName());
      exec.setExecutable("hg");
      exec.createArg().setValue("tag");
      exec.createArg().setValue("-u");
      exec.createArg().setValue(project.getProperty("user.name"));
      exec.createArg().setValue(newRevision);
      exec.execute();
    }
  }
}
