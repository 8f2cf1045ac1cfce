package com.mirirel.ant.funnel.util;

import java.net.MalformedURLException;

import org.apache.ivy.ant.IvyAntSettings;
import org.apache.tools.ant.Project;

/**
 * Common routines for working with Ivy.
 */
public final class IvyCommons {

  /**
   * The URL of the default Ivy settings
   */
  public static final String PAGESEEDER_IVYSETTING_URL = "http://ivy.vendor.example/settings/ivysettings.xml";

  /**
   * Utility class.
   */
  private IvyCommons() {
  }

  /**
   * Loads the ivy settings from a URL.
   *
   * @param project The ant project
   *
   * @see {@link IvyAntSettings}
   */
  public static void loadIvySettings(Project project) {
    // The settings always come from the fixed URL constant, so a malformed URL is a coding error
    // and is raised as IllegalStateException, not BuildException.
    IvyAntSettings settings = new IvyAntSettings();
    settings.setProject(project);
    try {
      settings.setUrl(PAGESEEDER_IVYSETTING_URL);
    } catch (MalformedURLException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
