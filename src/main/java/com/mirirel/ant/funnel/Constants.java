package com.mirirel.ant.funnel;

/**
 * Defines global Ant properties to use for our Java projects.
 */
public final class Constants {

  /**
   * Constants: not for instantiation.
   */
  private Constants() {
  }

  /**
   * The source folder.
   */
  public static final String SRC = "src";

  /**
   * The compiled classes folder (aka "output folder").
   */
  public static final String BIN = "classes";

  /**
   * The run time libraries folder.
   */
  public static final String LIB = "lib";

  /**
   * The release folder where jar files and test reports and belong to
   * a given release.
   *
   * <p>This folder contains folders organised by date, in the format yyyyMMdd
   */
  public static final String RELEASE = "release";

  /**
   * The test folder - contains the <code>src</code>, <code>classes</code> and
   * <code>results</code> folders.
   */
  public static final String TEST = "test";

  /**
   * The folder for a Web application.
   */
  public static final String WEBAPP = "WebContent";

  /**
   * The folder (under the <code>WEBAPP</code>) folder containing the
   * binaries for a web application.
   */
  public static final String WEBAPP_BIN = "WEB-INF/classes";

  /**
   * The folder (under the <code>WEBAPP</code>) folder containing the
   * run-time dependencies of a web application.
   */
  public static final String WEBAPP_LIB = "WEB-INF/lib";
}
