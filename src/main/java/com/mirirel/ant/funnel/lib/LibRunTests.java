package com.mirirel.ant.funnel.lib;

import com.mirirel.ant.funnel.Constants;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.optional.junit.BatchTest;
import org.apache.tools.ant.taskdefs.optional.junit.FormatterElement;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTask;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * Run the JUnit tests for a library.
 *
 * <p>This task can leave test classes out of the test run using the <code>excludes</code>
 * attribute which provides the pattern of classes to "exclude" as a <code>String</code>.
 *
 * <p>For example to exclude all test classes ending with "Performance":
 * <pre>
 *   excludes="**\/*Performance*"
 *
 *   notice that the source is under the 'test' folder without the 'test' name in the beginning.
 * </pre>
 */
public final class LibRunTests extends Task {

  /**
   * The pattern of the tests to exclude.
   */
  private String excludes = "";

  /**
   * Set the tests to exclude.
   *
   * @param pattern A file pattern: e.g. <code>\**\/*Performance*</code>
   */
  public void setExcludes(String pattern) {
    this.excludes = pattern;
  }

  @Override
  public void execute() throws BuildException {
    Project project = getProject();

    // Locations
    File classes = new File("classes");
    File libs = new File("lib");
    File testSource = new File(Constants.TEST+"/src");
    File testResults = new File(Constants.TEST+"/results");
    File testLibs = new File(Constants.TEST+"/lib");

    // Create the test results folder
    Mkdir mkdir = new Mkdir();
    mkdir.setProject(project);
    mkdir.setTaskName(getTaskName());
    mkdir.setDir(testResults);
    mkdir.execute();

    // Delete previous results breaks IDE integration!
    Delete delete = new Delete();
    mkdir.setProject(project);
    mkdir.setTaskName(getTaskName());
    FileSet results = new FileSet();
    results.setDir(testResults);
    delete.add(results);

    // Instantiate the JUnit task
    JUnitTask junit;
    try {
      junit = new JUnitTask();
      junit.init(); // So that the default formatters are loaded
    } catch (Exception ex) {
      throw new BuildException(ex);
    }

    junit.setProject(project);
    junit.setTaskName(getTaskName());
    JUnitTask.SummaryAttribute summary = new JUnitTask.SummaryAttribute();
    summary.setValue("yes");
    junit.setPrintsummary(summary);
    // The build stops on the first failing test batch.
    junit.setHaltonfailure(true);

    // Default classpath
    Path classpath = junit.createClasspath();
    classpath.setProject(project);
    // The compiled classes come first on the classpath, ahead of library jars.
    Path.PathElement element = classpath.createPathElement();
    element.setLocation(classes);

    // Include runtime and test lib folders
    if (libs.exists()) {
      FileSet lib = new FileSet();
      lib.setDir(libs);
      lib.setIncludes("**/*.jar");
      classpath.addFileset(lib);
    }
    // Test libraries are added only when the test lib folder exists, and only its jars are
    // included.
    if (testLibs.exists()) {
      FileSet lib = new FileSet();
      lib.setDir(testLibs);
      lib.setIncludes("**/*.jar");
      classpath.addFileset(lib);
    }

    // Formatting
    FormatterElement formatter = new FormatterElement();
    FormatterElement.TypeAttribute type = new FormatterElement.TypeAttribute();
    type.setValue("plain");
    formatter.setType(type);
    junit.addFormatter(formatter);

    // Test batch
    BatchTest batch = junit.createBatchTest();
    // Tests run in a forked JVM, and each test writes its report into test/results.
    batch.setFork(true);
    batch.setTodir(testResults);
    FileSet tests = new FileSet();
    tests.setDir(testSource);
    // Only source files whose names end in Test.java are run as tests.
    tests.setIncludes("**/*Test.java");
    // A null or empty pattern means no tests are excluded.
    if (this.excludes != null && this.excludes.length() > 0) {
      tests.setExcludes(this.excludes);
    }
    batch.addFileSet(tests);

    // Run the tests
    junit.execute();
  }

}
