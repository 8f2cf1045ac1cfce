/*
 * Builds the example library and publishes its 1.1.0 milestone once for the class, into an Ivy
 * user folder every test's webapp resolves from. Each test then copies the webapp into a new
 * folder with a webapp-local folder beside it, holding stale.css and stale.jar, so the deploy
 * targets show whether they sync, removing extras, or only copy.
 */
package com.mirirel.ant.funnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web application jobs, run by Ant on the README's example web application, which depends on
 * the milestone of the example library.
 */
public class WebappJobsTest {

  /**
   * Class-wide so the library and Ivy folder outlive single tests.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static File ivy;

  private File webapp;

  private File local;

  @BeforeClass
  public static void publishLibrary() throws IOException {
    ivy = folder.newFolder("ivy");
    Example.ant(true, Example.library(folder.getRoot()), ivy, "compile", "milestone");
  }

  @Before
  public void copyExample() throws IOException {
    File root = folder.newFolder();
    // Each test's new folder gives it its own webapp-local.
    this.webapp = Example.copy("webapp", root);
    this.local = new File(root, "webapp-local");
    new File(this.local, "css").mkdirs();
    new File(this.local, "WEB-INF/lib").mkdirs();
    new File(this.local, "css/stale.css").createNewFile();
    new File(this.local, "WEB-INF/lib/stale.jar").createNewFile();
  }

  @Test
  public void compileRetrievesTheMilestone() throws IOException {
    Example.ant(true, this.webapp, ivy, "compile");
    assertTrue(new File(this.webapp, "lib/greeting-1.1.0.jar").exists());
    assertTrue(new File(this.webapp, "WebContent/WEB-INF/classes/org/example/site/Welcome.class").exists());
  }

  @Test
  public void deployLibSyncsWithoutServletApi() throws IOException {
    Example.ant(true, this.webapp, ivy, "compile");
    // An empty servlet API jar in lib that deploy-lib must not deploy.
    new File(this.webapp, "lib/servlet-api-3.1.jar").createNewFile();
    Example.ant(true, this.webapp, ivy, "deploy-lib");
    // Sync: stale.jar is gone and only the library jar remains.
    assertEquals(Arrays.asList("greeting-1.1.0.jar"), Arrays.asList(new File(this.local, "WEB-INF/lib").list()));
  }

  @Test
  public void deployStaticSyncsTheLocalMode() throws IOException {
    Example.ant(true, this.webapp, ivy, "deploy-static");
    assertTrue(new File(this.local, "index.html").exists());
    assertEquals(Arrays.asList("site.css"), Arrays.asList(new File(this.local, "css").list()));
    assertTrue(new File(this.local, "WEB-INF/web.xml").exists());
    assertConfig("services-local.xml");
  }

  @Test
  public void deployCopiesTheProdMode() throws IOException {
    Example.ant(true, this.webapp, ivy, "compile", "deploy-prod");
    assertTrue(new File(this.local, "WEB-INF/lib/greeting-1.1.0.jar").exists());
    // Prod mode copies without deleting stale files.
    assertTrue(new File(this.local, "WEB-INF/lib/stale.jar").exists());
    assertTrue(new File(this.local, "css/stale.css").exists());
    assertTrue(new File(this.local, "css/site.css").exists());
    assertConfig("services-prod.xml");
  }

  private void assertConfig(String mode) {
    String[] config = new File(this.local, "WEB-INF/config").list();
    // File.list has no set order; sorted, "services-local.xml" comes before "services.xml" because
    // '-' sorts before '.'.
    Arrays.sort(config);
    assertEquals(Arrays.asList(mode, "services.xml"), Arrays.asList(config));
  }

}
