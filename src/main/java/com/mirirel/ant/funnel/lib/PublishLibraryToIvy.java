/*
 * Builds a library's source zip and indexed jar into a dated release folder and publishes them
 * through Ivy, as a base for concrete Ant tasks. identifyModule runs Ivy's info task and checks
 * that the organisation attribute and the name.short property, when set, agree with the Ivy file.
 * doPublish reads folder locations from project properties, writes both archives, resolves,
 * publishes with the caller's status, resolver and revision, and echoes a summary. doPublish reads
 * ivy.module before its own resolve, so identifyModule or another Ivy task must have set that
 * property first.
 */
package com.mirirel.ant.funnel.lib;

import com.mirirel.ant.funnel.util.Projects;

import java.io.File;

import org.apache.ivy.ant.IvyInfo;
import org.apache.ivy.ant.IvyPublish;
import org.apache.ivy.ant.IvyResolve;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Echo;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.ManifestException;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;

/**
 * Subclasses supply the status, resolver and revision; the organisation attribute only feeds the
 * check in identifyModule.
 */
abstract class PublishLibraryToIvy extends Task {

  /**
   * Left null, no organisation check is made.
   */
  private String organisation = null;

  public void setOrganisation(String organisation) {
    this.organisation = organisation;
  }

  protected void identifyModule() {
    Project project = getProject();

    String organisation = this.organisation;
    String module = project.getProperty("name.short");

    // Load info using IvyInfo task
    IvyInfo ivyinfo = Projects.newTask(this, IvyInfo.class);
    // Sets the ivy.organisation and ivy.module properties from the Ivy file so they can be
    // compared below.
    ivyinfo.execute();

    String ivyOrganisation = project.getProperty("ivy.organisation");
    String ivyModule = project.getProperty("ivy.module");
    // Each check runs only when a value was given; for example, organisation org.x against org.y
    // in the Ivy file fails the build.
    if (organisation != null && !ivyOrganisation.equals(organisation))
      throw new BuildException("The specified organisation '"+organisation+"' does not match the organisation in the Ivy file: "+ivyOrganisation);
    if (module != null && !ivyModule.equals(module))
      throw new BuildException("The specified module '"+module+"' does not match the organisation in the Ivy file: "+ivyModule);
  }

  /**
   * Publish to ivy
   *
   * @param status   The status to publish as
   * @param resolver The name of the resolver to use
   * @param revision The revision number
   *
   * @throws BuildException If something goes wrong
   */
  protected void doPublish(String status, String resolver, String revision) throws BuildException {
    Project project = getProject();

    // Each folder comes from its property, otherwise from a path relative to the working
    // directory; dir.bin unset gives classes.
    File src     = Projects.getFileProperty(project, "dir.src",      "src");
    File bin     = Projects.getFileProperty(project, "dir.bin",      "classes");
    File release = Projects.getFileProperty(project, "dir.release",  "release");
    File resource = Projects.getFileProperty(project, "dir.resource", "resource");

    // Get the username to generate the manifest
    String username = project.getProperty("user.name");

    // Get project properties
    String module  = project.getProperty("ivy.module");
    // The title comes from funnel.title, then name.display, then the Ivy module name.
    String display = project.getProperty("funnel.title");
    if (display == null)
      display = Projects.getProperty(project, "name.display", module);

    // Make sure we have the current release directories available
    Mkdir mkdir = Projects.newTask(this, Mkdir.class);
    mkdir.setDir(release);
    mkdir.execute();
    // Artifacts go into a subfolder named by today's date in yyyyMMdd form, so publishes on
    // different days stay apart.
    File path = new File(release, Projects.today());
    mkdir.setDir(path);
    mkdir.execute();

    // Create the zip for source files
    Zip zip = Projects.newTask(this, Zip.class);
    // With module foo and revision 1.2 this writes foo-1.2-src.zip, and the jar below becomes
    // foo-1.2.jar.
    zip.setDestFile(new File(path, module+"-"+revision+"-src.zip"));
    zip.setBasedir(src);

    // Resource files are added at the root of the zip beside the sources, and only when that
    // folder exists.
    if (resource.exists() && resource.isDirectory()) {
      FileSet fs = new FileSet();
      fs.setDir(resource);
      zip.addFileset(fs);
    }

    zip.execute();

    // Create the jar
    Jar jar = new Jar();
    jar.setTaskName(getTaskName());
    jar.setProject(project);
    jar.setDestFile(new File(path, module+"-"+revision+".jar"));
    jar.setBasedir(bin);
    // Adds an INDEX.LIST entry to the jar.
    jar.setIndex(true);

    // Add the manifest and additional details
    try {
      Manifest manifest = new Manifest();

      Manifest.Attribute builtBy = new Manifest.Attribute("Built-By", "Acme/"+username);
      Manifest.Attribute implTitle = new Manifest.Attribute("Implementation-Title", display);
      Manifest.Attribute implVers = new Manifest.Attribute("Implementation-Version", revision);
      Manifest.Attribute implVendor = new Manifest.Attribute("Implementation-Vendor",
        "Acme Corporation");
      Manifest.Attribute implUrl = new Manifest.Attribute("Implementation-URL", "http://vendor.example");
      manifest.addConfiguredAttribute(builtBy);
      manifest.addConfiguredAttribute(implTitle);
      manifest.addConfiguredAttribute(implVers);
      manifest.addConfiguredAttribute(implVendor);
      manifest.addConfiguredAttribute(implUrl);

      jar.addConfiguredManifest(manifest);

    } catch (ManifestException ex) {
      throw new BuildException(ex);
    }

    jar.execute();

    // Resolve the dependencies
    IvyResolve ivyresolve = new IvyResolve();
    ivyresolve.setTaskName(getTaskName());
    ivyresolve.setProject(project);
    ivyresolve.setRevision(revision);
    ivyresolve.setLog("quiet");
    // Ivy publishes from the resolved module descriptor, so resolve must run first, for the same
    // revision.
    ivyresolve.execute();

    // Publish the results
    IvyPublish ivypublish = new IvyPublish();
    ivypublish.setTaskName(getTaskName());
    ivypublish.setProject(project);
    ivypublish.setResolver(resolver);
    ivypublish.setModule(module);
    ivypublish.setRevision(revision);
    ivypublish.setStatus(status);

    // Must match where the jar and zip were written: today's folder of the release folder.
    ivypublish.addArtifactspattern(path.getPath()+"/[artifact]-[revision].[ext]");

    ivypublish.execute();

    // Tell everyone what we did
    Echo echo = new Echo();
    echo.setTaskName(getTaskName());
    echo.setProject(project);
    // For example, status integration, revision 1.2 and resolver local give "Published integration
    // release as 1.2 on local".
    echo.setMessage("Published "+status+" release as "+revision+" on "+resolver);
    echo.execute();
  }
}
