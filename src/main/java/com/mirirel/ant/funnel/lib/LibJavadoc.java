package com.mirirel.ant.funnel.lib;

import com.mirirel.ant.funnel.util.IvyCommons;
import com.mirirel.ant.funnel.util.Javadocs;
import com.mirirel.ant.funnel.util.Projects;

import java.io.File;

import org.apache.ivy.ant.IvyBuildNumber;
import org.apache.ivy.ant.IvyInfo;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Javadoc;
import org.apache.tools.ant.taskdefs.optional.net.FTP;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * Generates the Javadoc for a Java library project.
 */
public class LibJavadoc extends Task {

  /**
   * The hostname of the server to publish the Javadoc
   */
  private static final String FTP_SERVER = "ftp.example";

  /**
   * The property holding the ID for the FTP account.
   */
  private static final String FTP_USERID = "funnel.ftp.userid";

  /**
   * The property holding the password for the FTP account.
   */
  private static final String FTP_PASSWORD = "funnel.ftp.password";


  /**
   * A String to identify the project.
   */
  private String codeproject = null;

  /**
   * A String to identify the server.
   */
  private String codeserver = null;

  /**
   * Set the identifier for sever for PageSeeder documentation.
   */
  public void setCodeserver(String server) {
    this.codeserver = server;
  }

  /**
   * Set the identifier for project folder.
   */
  public void setCodeproject(String project) {
    this.codeproject = project;
  }

  /**
   * Generate the Javadoc file set and upload it to the code server
   * if both the code server and code project are specified.
   */
  @Override
  public void execute() throws BuildException {
    Project project = getProject();

    // Prepare Ivy
    IvyCommons.loadIvySettings(project);

    IvyInfo info = Projects.newTask(this, IvyInfo.class);
    info.execute();

    String organisation = project.getProperty("ivy.organisation");
    String module = project.getProperty("ivy.module");

    // Get the current revision
    IvyBuildNumber build = Projects.newTask(this, IvyBuildNumber.class);
    build.setOrganisation(organisation);
    build.setModule(module);
    build.setResolver("shared");
    // This sets ivy.revision, which is used in both the output folder and the title.
    build.execute();

    // Get the name of the project for the Javadoc title
    String current = project.getProperty("ivy.revision");
    String title = project.getProperty("funnel.title");
    // Without funnel.title, the module name is used as the title.
    if (title == null) {
      log("Use the 'funnel.title' property to specify a title to your project", Project.MSG_WARN);
      title = module;
      log("Using module:" + module, Project.MSG_INFO);
    }

    // Generate the Javadoc
    File dir = new File("doc", current);
    title = title + ' ' + current + " API";

    this.generateJavadoc(dir, title);

    // FTP the Javadoc to the code server
    String codeserver = this.codeserver;
    String codeproject = this.codeproject;
    // Attributes take precedence over the funnel.* properties.
    if (codeserver == null) {
      codeserver = project.getProperty("funnel.codeserver");
    }
    if (codeproject == null) {
      codeproject = project.getProperty("funnel.codeproject");
    }

    // When either value is missing, the upload is skipped with a warning rather than failing, and
    // the generated Javadoc is kept.
    if (codeproject == null || codeserver == null) {
      log("To publish the javadoc to a code site, you must specify both a codeserver and codeproject:", Project.MSG_WARN);
      log("- as attributes 'codeserver' and 'codeproject'", Project.MSG_WARN);
      log("- OR as properties 'funnel.codeserver' and 'funnel.codeproject'", Project.MSG_WARN);
    } else {
      this.ftpToCodeSite(dir, codeserver, codeproject);
    }
  }

  /**
   * Invokes the <code>&lt;javadoc&gt;</code> task to generate the documentation
   * in the specified directory.
   *
   * @throws BuildException
   */
  private void generateJavadoc(File dir, String title) throws BuildException {
    Project project = getProject();

    String src = Projects.getProperty(project, "dir.src", "src");
    String bin = Projects.getProperty(project, "dir.bin", "classes");
    String lib = Projects.getProperty(project, "dir.lib", "lib");

    Javadoc doc = Javadocs.newJavadoc(this);

    Path source = new Path(project, src);
    doc.setSourcepath(source);

    Path classpath = new Path(project, bin);
    // Add runtime libraries if they exists
    File libFolder = new File(lib);
    if (libFolder.exists()) {
      FileSet libs = new FileSet();
      libs.setDir(new File(lib));
      classpath.addFileset(libs);
    }

    doc.setClasspath(classpath);

    doc.setDestdir(dir);
    doc.setDoctitle(title);
    doc.execute();
  }

  /**
   * Uploads the content of the specified directory to the code server by FTP.
   */
  public void ftpToCodeSite(File dir, String app, String group) throws BuildException {
    Project project = getProject();

    FTP ftp = new FTP();
    ftp.setProject(project);
    ftp.setTaskName(getTaskName());
    ftp.setServer(FTP_SERVER);
    ftp.setUserid(project.getProperty(FTP_USERID));
    ftp.setPassword(project.getProperty(FTP_PASSWORD));
    // The remote folder has the form /usr/jetty/berlioz/<app>/apidocs/<group>.
    ftp.setRemotedir("/usr/jetty/berlioz/"+app+"/apidocs/"+group);

    // create folder
    FTP.Action action = new FTP.Action();
    // The remote folder is created in a first FTP run so the upload has a destination.
    action.setValue("mkdir");
    ftp.setAction(action);
    ftp.execute();

    // put files
    FileSet doc = new FileSet();
    doc.setDir(dir);
    // The same Action object is reused, so its value must change to "put" before the second run.
    action.setValue("put");
    ftp.addFileset(doc);
    ftp.setAction(action);
    // Only files newer than their remote copies are uploaded.
    ftp.setDepends(true);
    ftp.execute();
  }

}
