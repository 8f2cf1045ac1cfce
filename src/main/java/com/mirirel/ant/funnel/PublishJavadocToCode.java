package com.mirirel.ant.funnel;

import com.mirirel.ant.funnel.util.Projects;

import java.io.File;
import java.util.Calendar;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Javadoc;
import org.apache.tools.ant.taskdefs.optional.net.FTP;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * An Ant task used to generate and FTP the Javadoc to a code server.
 *
 * <p>This task relies on the following properties being defined, otherwise build exceptions are thrown.
 *
 * <pre> name="codeserver" The logical name of the server where documentation is hosting.
 *   type="String"
 *   use="required"
 *
 * <pre> name="codeproject" The name of the folder where the documentation is stored.
 *   type="String"
 *   use="required"
 *
 * <pre> name="doctitle"
 *   type="String"
 *   use="optional"
 *
 * <p>The FTP account comes from the project properties "funnel.ftp.userid" and "funnel.ftp.password".
 */
public final class PublishJavadocToCode extends Task {

  /**
   * The title of the Javadoc.
   */
  private String doctitle = "title";

  /**
   * The name of the project folder where the Javadoc is uploaded.
   */
  private String codeproject = null;

  /**
   * The name of the code server hosting the documentation.
   */
  private String codeserver = null;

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
   * Set the title of the Javadoc.
   */
  public void setDoctitle(String doctitle) {
    this.doctitle = doctitle;
  }

  /**
   * Generate the Javadoc file set and upload it to the code server.
   */
  @Override
  public void execute() throws BuildException {
    // Both the code project and the code server are checked first, so nothing is generated or
    // uploaded when either is missing. The doc title falls back to its default "title".
    if (this.codeproject == null) {
      throw new BuildException("You must specify the project name for code using the 'codeproject' attribute");
    }
    if (this.codeserver == null) {
      throw new BuildException("You must specify the name of the code server hosting your documentation via 'codeserver' attribute");
    }

    // Generate the Javadoc
    File dir = new File("doc");

    // Any failure during generation or upload, including runtime errors, is printed and rethrown
    // as a BuildException so that Ant marks the build as failed.
    try {
      this.generateJavadoc(dir);
      this.ftpToCodeSite(dir);

    } catch (Throwable ex) {
      ex.printStackTrace();
      throw new BuildException(ex);
    }
  }

  /**
   * Invokes the <code>&lt;javadoc&gt;</code> task to generate the documentation.
   *
   * <p>The documentation is generated in the 'doc' folder.
   *
   * @throws BuildException
   */
  private void generateJavadoc(File dir) throws BuildException {
    Project project = getProject();

    // Each folder is read from a project property and falls back to the standard layout name when
    // the property is not set.
    String src = Projects.getProperty(project, "dir.src", "src");
    String bin = Projects.getProperty(project, "dir.bin", "classes");
    String lib = Projects.getProperty(project, "dir.lib", "lib");

    Javadoc doc = new Javadoc();
    doc.setProject(project);
    doc.setTaskName(getTaskName());

    // Only public members are documented.
    Javadoc.AccessType scope = new Javadoc.AccessType();
    scope.setValue("public");
    doc.setAccess(scope);

    doc.setUse(true);
    doc.setNotree(false);
    doc.setNonavbar(false);
    doc.setNoindex(false);
    doc.setSplitindex(true);
    doc.setAuthor(true);
    doc.setVersion(true);
    doc.setNodeprecatedlist(false);
    doc.setNodeprecated(false);

    Path source = new Path(project, src);
    doc.setSourcepath(source);

    // The classpath is the compiled classes folder plus any jars found in the lib folder.
    Path classpath = new Path(project, bin);
    // Add runtime libraries if they exists
    File libFolder = new File(lib);
    // The lib folder is added only when it exists, so projects without runtime libraries still
    // build.
    if (libFolder.exists()) {
      FileSet libs = new FileSet();
      libs.setDir(new File(lib));
      classpath.addFileset(libs);
    }

    doc.setClasspath(classpath);

    doc.setDestdir(new File("doc"));
    doc.setDoctitle(this.doctitle);
    // The end year is taken from the clock at run time, so the footer shows the year the Javadoc
    // was generated.
    doc.setBottom("Copyright (c) 1999-" + Calendar.getInstance().get(Calendar.YEAR) + " Example Company");

    // Each link lets references to types from these libraries resolve to their external Javadoc
    // instead of plain text.
    doc.setLink("http://docs.oracle.com/javase/7/docs/api/");
    doc.setLink("http://docs.oracle.com/javaee/7/api/");
    doc.setLink("http://www.slf4j.org/apidocs/");
    doc.setLink("http://docs.example/apidocs/bastille/latest/");
    doc.setLink("http://docs.example/apidocs/berlioz/latest/");
    doc.setLink("http://docs.example/apidocs/cobble/latest/");
    doc.setLink("http://docs.example/apidocs/diffx/latest/");
    doc.setLink("http://docs.example/apidocs/flint/latest/");
    doc.setLink("http://docs.example/apidocs/furi/latest/");
    doc.setLink("http://docs.example/apidocs/schematron/latest/");
    doc.setLink("http://docs.example/apidocs/psbridge/latest/");

    doc.execute();
  }

  /**
   * Uploads the content of the specified directory to the code server by FTP.
   */
  public void ftpToCodeSite(File dir) throws BuildException {
    Project project = getProject();

    FTP ftp = new FTP();
    ftp.setProject(project);
    ftp.setTaskName(getTaskName());
    ftp.setServer(FTP_SERVER);
    ftp.setUserid(project.getProperty(FTP_USERID));
    ftp.setPassword(project.getProperty(FTP_PASSWORD));
    // The remote folder is built from the code server and project names. For example, "dev" and
    // "flint" give /usr/jetty/berlioz/dev/apidocs/flint.
    ftp.setRemotedir("/usr/jetty/berlioz/"+codeserver+"/apidocs/"+codeproject);

    // create folder
    FTP.Action action = new FTP.Action();
    // The remote folder is created in a first FTP run so the upload that follows has a
    // destination.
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
    // With depends set, only files newer than their remote copies are uploaded.
    ftp.setDepends(true);
    ftp.execute();
  }

}
