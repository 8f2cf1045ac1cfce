package com.mirirel.ant.funnel.core;

import com.mirirel.ant.funnel.Constants;
import com.mirirel.ant.funnel.util.IvyCommons;
import com.mirirel.ant.funnel.util.Projects;

import java.io.File;

import org.apache.ivy.ant.IvyInfo;
import org.apache.ivy.ant.IvyResolve;
import org.apache.ivy.ant.IvyRetrieve;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * Base class for tasks that resolve dependencies with Ivy and compile the project. Subclasses
 * choose the output folder.
 */
public abstract class CompileBase extends Task {

  /**
   * The Java version (as source and target Java version).
   */
  String javaversion = null;

  /**
   * Set the Java version used as source and target.
   */
  public final void setJavaversion(String version) {
    this.javaversion = version;
  }

  /**
   * Compile the project.
   *
   * @param bin The binary folder where the classes are compiled.
   */
  protected final void doCompile(File bin) {
    Project project = getProject();

    // Ivy settings must be loaded before any Ivy task runs.
    IvyCommons.loadIvySettings(project);

    // Get information from the Ivy descriptor file
    IvyInfo info = Projects.newTask(this, IvyInfo.class);
    // IvyInfo sets the ivy.organisation and ivy.module properties read just below.
    info.execute();

    String organisation = project.getProperty("ivy.organisation");
    String module = project.getProperty("ivy.module");

    // Resolve the libraries required by the project
    IvyResolve resolve = Projects.newTask(this, IvyResolve.class);
    resolve.setLog("quiet");
    resolve.execute();

    // Retrieve the libraries and add them to the lib folder
    IvyRetrieve retrieve = Projects.newTask(this, IvyRetrieve.class);
    retrieve.setOrganisation(organisation);
    retrieve.setModule(module);
    // For example, artifact "flint" at revision "1.2" with extension "jar" is retrieved as
    // lib/flint-1.2.jar.
    retrieve.setPattern("lib/[artifact]-[revision].[ext]");
    // Sync removes files from lib that are no longer among the resolved dependencies.
    retrieve.setSync(true);
    retrieve.setLog("quiet"); // suppress output 'cause this gets confusing
    retrieve.execute();

    // Create the lib folder of the project if needed: with nothing to retrieve, the sync above
    // leaves none, and the class path below reads it
    File lib = new File("lib");
    if (!lib.exists()) {
      lib.mkdir();
      log("Creating /lib directory", Project.MSG_INFO);
    }

    // Create build directory
    if (!bin.exists()) {
      bin.mkdirs();
      log("Creating /classes directory", Project.MSG_INFO);
    }

    Javac javac = Projects.newTask(this, Javac.class);
    javac.setDestdir(bin);

    // Source path
    Path src = javac.createSrc();
    src.add(new Path(project, "src"));

    // Class path
    Path classpath = javac.createClasspath();

    // Include runtime lib folder
    FileSet libs = new FileSet();
    libs.setDir(lib);
    // Only jars at the top level of lib are put on the classpath.
    libs.setIncludes("*.jar");
    classpath.addFileset(libs);

    // Add test folder (if any)
    File testDir = new File(Constants.TEST);
    // When a test folder exists, test sources are compiled into the same output folder along with
    // their test libraries.
    if (testDir.exists()) {
      src.add(new Path(project, "test/src"));
      // Include test runtime lib folder
      File testlib = new File(Constants.TEST+"/lib");
      FileSet testLibs = new FileSet();
      testLibs.setDir(testlib);
      testLibs.setErrorOnMissingDir(false);
      testLibs.setIncludes("*.jar");
      classpath.addFileset(testLibs);
    }


    // Do we need to force the use the Java version
    javac.setIncludeantruntime(false);
    // Without a Java version, javac uses the defaults of the running JDK for source and target.
    if (this.javaversion != null) {
      javac.setSource(this.javaversion);
      javac.setTarget(this.javaversion);
    }

    // Compile
    javac.execute();

    // Copy resources to build folder
    Copy copy = Projects.newTask(this, Copy.class);
    // Non-Java files under src are copied after compilation so the output folder works as a
    // complete classpath entry.
    FileSet resources = new FileSet();
    resources.setDir(new File("src"));
    resources.setExcludes("**/*.java");

    copy.addFileset(resources);
    copy.setTodir(bin);
    copy.execute();
  }

  /**
   * Copy the resources (non Java files) to the build folder.
   *
   * @param bin The directory where to copy the files.
   */
  protected final void copyResources(File bin) {
    Copy copy = Projects.newTask(this, Copy.class);
    FileSet resources = new FileSet();
    resources.setDir(new File("src"));
    resources.setExcludes("**/*.java");

    copy.addFileset(resources);
    copy.setTodir(bin);
    copy.execute();
  }
}
