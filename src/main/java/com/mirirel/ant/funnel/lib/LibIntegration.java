package com.mirirel.ant.funnel.lib;

import com.mirirel.ant.funnel.util.IvyCommons;
import com.mirirel.ant.funnel.util.Projects;

import org.apache.ivy.ant.IvyBuildNumber;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Generates an integration release and publishes it to the local Ivy repository.
 */
public final class LibIntegration extends PublishLibraryToIvy {

  /**
   * Generate an integration release and publishes it to the local Ivy repository.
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

    // Get the latest milestone release
    IvyBuildNumber build = Projects.newTask(this, IvyBuildNumber.class);
    build.setOrganisation(organisation);
    build.setModule(module);
    // The build number is looked up in the shared repository, where milestones are published.
    build.setResolver("shared");
    build.execute();

    // Generate a new integration
    String currentRevision = Projects.getProperty(project, "ivy.revision", "0.1.0");
    IvyBuildNumber buildRevision = Projects.newTask(this, IvyBuildNumber.class);

    buildRevision.setOrganisation(organisation);
    buildRevision.setModule(module);
    // This sets ivy.new.revision to the next build number after the current revision.
    buildRevision.setRevision(currentRevision);
    buildRevision.execute();

    // Build a new integration number based on the latest milestone
    String newRevision = project.getProperty("ivy.new.revision");

    // Assign the new integration number and fetch the library dependencies
    doPublish("integration", "local", newRevision);
  }

}
