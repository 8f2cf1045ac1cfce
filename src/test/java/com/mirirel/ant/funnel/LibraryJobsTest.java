/*
 * Each test gets a fresh copy of the example library, made a Mercurial repository with JUnit in
 * test/lib, plus an empty Ivy user folder, then runs Ant targets through Example.ant and checks
 * the files, Ivy repositories, Mercurial tags or messages they leave. The FTP home is shared by
 * every test in the JVM, since Example.ftpHome starts its server only once, so it is emptied
 * before each test. Versions carry over between Ant calls on one copy: a second milestone gives
 * 1.1.1, a second integration 1.1.0.2.
 */
package com.mirirel.ant.funnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mirirel.ant.funnel.util.Projects;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library jobs, run by Ant on the README's example library.
 */
public class LibraryJobsTest {

  /**
   * A new root per test, deleted afterwards, so no test sees another's builds.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File library;

  private File ivy;

  @Before
  public void copyExample() throws IOException {
    // The copy sits directly under the root, which is why deploy-local's webapp-local folder is
    // looked for beside it.
    this.library = Example.library(this.folder.getRoot());
    // Per-test Ivy user folder, so modules published to shared/ or local/ by one test never
    // satisfy another.
    this.ivy = this.folder.newFolder("ivy");
    Path home = Example.ftpHome().toPath();
    try (Stream<Path> files = Files.walk(home)) {
      // Reverse order puts children before their parents, so each folder is empty by the time it
      // is deleted; File.delete leaves non-empty folders. The home itself stays, as the server is
      // homed there.
      files.filter(p -> !p.equals(home)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  @Test
  public void compileWithoutDependencies() throws IOException {
    // Compiled sources, compiled tests and copied resources all land in classes/.
    Example.ant(true, this.library, this.ivy, "compile");
    assertTrue(new File(this.library, "classes/org/example/greeting/Greeting.class").exists());
    assertTrue(new File(this.library, "classes/org/example/greeting/GreetingTest.class").exists());
    assertTrue(new File(this.library, "classes/org/example/greeting/greeting.properties").exists());
  }

  @Test
  public void compileTestsWithoutTestLibraries() throws IOException {
    // A plain copy with no JUnit in test/lib and no repository; removing the only test source
    // leaves nothing that needs JUnit.
    File library = Example.copy("library", this.folder.newFolder());
    new File(library, "test/src/org/example/greeting/GreetingTest.java").delete();
    Example.ant(true, library, this.ivy, "compile");
  }

  @Test
  public void runTests() throws IOException {
    Example.ant(true, this.library, this.ivy, "compile", "test");
    // Test reports are expected as TEST-<class>.txt under test/results.
    assertTrue(new File(this.library, "test/results/TEST-org.example.greeting.GreetingTest.txt").exists());
  }

  @Test
  public void failingTestFailsTheBuild() throws IOException {
    Files.write(new File(this.library, "test/src/org/example/greeting/BrokenTest.java").toPath(),
        ("package org.example.greeting;\npublic class BrokenTest {\n"
        + "  @org.junit.Test public void broken() { org.junit.Assert.fail(); }\n}\n").getBytes("UTF-8"));
    // Ant must report no BUILD SUCCESSFUL once a test fails.
    String out = Example.ant(false, this.library, this.ivy, "compile", "test");
    assertTrue(out, out.contains("Test org.example.greeting.BrokenTest failed"));
  }

  @Test
  public void milestoneFromVersionWithLineBreak() throws IOException {
    Example.ant(true, this.library, this.ivy, "compile", "milestone");
    // The milestone publishes version 1.1.0 to the shared repository of the Ivy user folder.
    assertTrue(new File(this.ivy, "shared/org.example/greeting/1.1.0/jars/greeting.jar").exists());
    String sonar = new String(Files.readAllBytes(new File(this.library, "sonar-project.properties").toPath()), "UTF-8");
    assertTrue(sonar, sonar.contains("sonar.projectVersion=1.1.0") && sonar.contains("sonar.projectName=Greeting"));
    String tags = Example.run(this.library, "hg", "tags");
    assertTrue(tags, tags.contains("1.1.0 "));
    // Without a title, the module's name
    Path build = new File(this.library, "build.xml").toPath();
    // Renames every funnel.title in build.xml, so the next milestone finds no title and falls back
    // to the module name.
    Files.write(build, new String(Files.readAllBytes(build), "UTF-8").replace("funnel.title", "unused").getBytes("UTF-8"));
    Example.ant(true, this.library, this.ivy, "milestone");
    sonar = new String(Files.readAllBytes(new File(this.library, "sonar-project.properties").toPath()), "UTF-8");
    // The second milestone bumps 1.1.0 to 1.1.1.
    assertTrue(sonar, sonar.contains("sonar.projectVersion=1.1.1") && sonar.contains("sonar.projectName=greeting"));
  }

  @Test
  public void integrationAfterMilestone() throws IOException {
    Example.ant(true, this.library, this.ivy, "compile", "milestone", "integration");
    // The release folder is named by Projects.today(), which must match the date the build used.
    File release = new File(this.library, "release/" + Projects.today());
    // The first integration after milestone 1.1.0 is 1.1.0.1.
    assertTrue(new File(release, "greeting-1.1.0.1.jar").exists());
    try (ZipFile zip = new ZipFile(new File(release, "greeting-1.1.0.1-src.zip"))) {
      assertNotNull(zip.getEntry("org/example/greeting/Greeting.java"));
      assertNotNull(zip.getEntry("notice.txt"));
    }
    // Integrations are published to the local repository, not shared/.
    assertTrue(new File(this.ivy, "local/org.example/greeting/1.1.0.1/jars/greeting.jar").exists());
    // Into another release folder
    Example.ant(true, this.library, this.ivy, "-Ddir.release=other", "integration");
    assertTrue(new File(this.library, "other/" + Projects.today() + "/greeting-1.1.0.2.jar").exists());
    assertTrue(new File(this.ivy, "local/org.example/greeting/1.1.0.2/jars/greeting.jar").exists());
  }

  @Test
  public void integrationOfAnotherOrganisationFails() throws IOException {
    // Ant fails when the organisation property differs from the one in the Ivy file.
    String out = Example.ant(false, this.library, this.ivy, "-Dorganisation=org.other", "integration");
    assertTrue(out, out.contains("The specified organisation 'org.other' does not match the organisation in the Ivy file: org.example"));
  }

  @Test
  public void deployLocalReplacesTheOlderJar() throws IOException {
    // Beside the library copy under the test's root.
    File lib = new File(this.folder.getRoot(), "webapp-local/WEB-INF/lib");
    // Into a web app without a lib folder yet
    Example.ant(true, this.library, this.ivy, "compile", "milestone", "integration", "deploy-local");
    assertTrue(new File(lib, "greeting-1.1.0.1.jar").exists());
    // An empty older jar that deploy-local must remove while keeping the current one.
    new File(lib, "greeting-1.0.0.jar").createNewFile();
    Example.ant(true, this.library, this.ivy, "deploy-local");
    assertTrue(new File(lib, "greeting-1.1.0.1.jar").exists());
    assertFalse(new File(lib, "greeting-1.0.0.jar").exists());
  }

  @Test
  public void javadocOfTheMilestoneUploaded() throws IOException {
    Example.ant(true, this.library, this.ivy, "compile", "milestone", "javadoc");
    // Javadoc goes into a folder named after the milestone version.
    assertTrue(new File(this.library, "doc/1.1.0/index.html").exists());
    // Uploaded under apidocs/<module name>.
    assertTrue(uploaded("apidocs/greeting/org/example/greeting/Greeting.html"));
  }

  @Test
  public void publishJavadocToCode() throws IOException {
    Example.ant(true, this.library, this.ivy, "publish-javadoc");
    // Without a milestone, the javadoc is written straight into doc/.
    assertTrue(new File(this.library, "doc/index.html").exists());
    assertTrue(uploaded("apidocs/greeting/index.html"));
  }

  @Test
  public void deployWithoutWebappOrPublishWithoutProjectFails() throws IOException {
    String message = "Location of the Web application folder must be specified using the 'webapp' attribute or the 'local.webapp' property.";
    // Example.fail declares one task alone; empty attributes leave both deploy tasks with no
    // webapp.
    String out = Example.fail(this.library, this.ivy, "com.mirirel.ant.funnel.lib.LibDeployLocal", "");
    assertTrue(out, out.contains(message));
    out = Example.fail(this.library, this.ivy, "com.mirirel.ant.funnel.webapp.WebappDeployLocal", "");
    assertTrue(out, out.contains(message));
    // A code server alone, without codeproject, is still refused.
    out = Example.fail(this.library, this.ivy, "com.mirirel.ant.funnel.PublishJavadocToCode", "codeserver='dev'");
    assertTrue(out, out.contains("You must specify the project name for code using the 'codeproject' attribute"));
  }

  /**
   * @return Whether the stand-in FTP code server received a file of that path.
   */
  private static boolean uploaded(String ending) throws IOException {
    try (Stream<Path> files = Files.walk(Example.ftpHome().toPath())) {
      // Matches by path suffix at any depth; as the home is emptied before each test, only this
      // test's uploads count.
      return files.anyMatch(p -> p.toString().endsWith(ending));
    }
  }

}
