package com.mirirel.ant.funnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs Ant on copies of the README's example the way the README does, with the stand-ins of stubs/
 * started once for all the tests.
 */
final class Example {

  /**
   * The project's root, where Maven runs the tests.
   */
  static final File ROOT = new File(System.getProperty("user.dir"));

  /**
   * The home folder of the stand-in FTP code server, once started.
   */
  private static File ftpHome;

  private Example() {
  }

  /**
   * Starts the stand-ins of stubs/ unless they run already.
   *
   * @return The home folder of the stand-in FTP code server.
   */
  static synchronized File ftpHome() throws IOException {
    // Runs at most once per JVM; synchronized so two callers can't start two servers on ports 80
    // and 21.
    if (ftpHome == null) {
      File home = Files.createTempDirectory("ftp-home").toFile();
      // Launched as a source file from ROOT, with the test class path supplying FtpServer.
      ProcessBuilder builder = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
          "stubs/StubServers.java", home.getPath());
      builder.directory(ROOT).redirectError(ProcessBuilder.Redirect.INHERIT);
      Process stubs = builder.start();
      // The servers run until this JVM exits, and the hook stops them then.
      Runtime.getRuntime().addShutdownHook(new Thread(stubs::destroy));
      BufferedReader out = new BufferedReader(new InputStreamReader(stubs.getInputStream(), StandardCharsets.UTF_8));
      // Blocks until the servers print their ready line; null means the process ended first.
      assertNotNull("The stand-in servers did not start", out.readLine());
      // Set only after the servers are up, so a failed start is tried again on the next call.
      ftpHome = home;
    }
    return ftpHome;
  }

  /**
   * Copies the example project of that name into the given folder.
   *
   * @return The copy.
   */
  static File copy(String name, File folder) throws IOException {
    Path from = new File(ROOT, "example/" + name).toPath();
    Path to = new File(folder, name).toPath();
    try (Stream<Path> paths = Files.walk(from)) {
      // Walk lists a folder before its contents, so each parent is copied before its children; the
      // target must not exist yet.
      for (Path path : (Iterable<Path>) paths::iterator) {
        Files.copy(path, to.resolve(from.relativize(path).toString()));
      }
    }
    return to.toFile();
  }

  /**
   * Copies the library's copy, makes it a Mercurial repository with a first commit and puts JUnit
   * in its test/lib, as the README says.
   *
   * @return The copy.
   */
  static File library(File folder) throws IOException {
    File library = copy("library", folder);
    File testlib = new File(library, "test/lib");
    testlib.mkdirs();
    for (Class<?> c : Arrays.asList(org.junit.Test.class, org.hamcrest.Matcher.class)) {
      // The jar or folder that class was loaded from.
      File jar = new File(c.getProtectionDomain().getCodeSource().getLocation().getPath());
      Files.copy(jar.toPath(), new File(testlib, jar.getName()).toPath());
    }
    run(library, "hg", "init");
    // -A adds every file first; -u gives a user, so the commit needs no Mercurial configuration.
    run(library, "hg", "commit", "-A", "-m", "First commit", "-u", "test");
    return library;
  }

  /**
   * Runs Ant in the given project folder, with its own Ivy user folder and the stand-ins.
   *
   * @param success Whether the build must succeed or fail.
   * @return What Ant printed.
   */
  static String ant(boolean success, File dir, File ivy, String... args) throws IOException {
    ftpHome();
    List<String> command = new ArrayList<>(Arrays.asList(java(),
        "-Djdk.net.hosts.file=" + new File(ROOT, "stubs/hosts").getAbsolutePath(),
        "-cp", System.getProperty("java.class.path"), "org.apache.tools.ant.Main",
        "-Divy.default.ivy.user.dir=" + ivy.getAbsolutePath()));
    command.addAll(Arrays.asList(args));
    String out = run(dir, command.toArray(new String[0]));
    // The whole output is the assertion message, so a wrong outcome shows Ant's log.
    assertEquals(out, success, out.contains("BUILD SUCCESSFUL"));
    return out;
  }

  /**
   * Runs one task, declared with the given attributes, in a build file of its own that must fail.
   *
   * @return What Ant printed.
   */
  static String fail(File dir, File ivy, String classname, String attributes) throws IOException {
    // The attributes go into the XML as they are, e.g. codeserver='dev'.
    String build = "<project default='run'><taskdef name='task' classname='" + classname + "'/>"
        + "<target name='run'><task " + attributes + "/></target></project>";
    Files.write(new File(dir, "task.xml").toPath(), build.getBytes(StandardCharsets.UTF_8));
    return ant(false, dir, ivy, "-f", "task.xml");
  }

  /**
   * Runs a command in the given folder.
   *
   * @return What it printed, standard output and error together.
   */
  static String run(File dir, String... command) throws IOException {
    // Errors are merged into the output, so a single read drains everything and no unread pipe can
    // fill and stall the process.
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      // Waits only after the output is drained; the exit code is not checked, callers look at the
      // output.
      process.waitFor();
    } catch (InterruptedException ex) {
      throw new IOException(ex);
    }
    return out.toString("UTF-8");
  }

  private static String java() {
    // The JVM running the tests, so child processes use the same Java.
    return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  }

}
