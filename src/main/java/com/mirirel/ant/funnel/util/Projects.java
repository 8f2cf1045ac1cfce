package com.mirirel.ant.funnel.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * A class containing common routines and properties to ALL
 * <i>Funnel</i> ANT tasks.
 */
public final class Projects {

  /**
   * Utility class.
   */
  private Projects() {
  }

  /**
   * Returns the value linked to the property named if set or the value provided if not set.
   *
   * @param project  The project.
   * @param name     The name of the project property.
   * @param fallback The default value to return if not set.
   *
   * @return The default property value if provided or otherwise the fallback value.
   */
  public static String getProperty(Project project, String name, String fallback) {
    // Only null triggers the fallback; a property set to an empty value is returned unchanged.
    String prop = project.getProperty(name);
    if (prop == null) prop = fallback;
    return prop;
  }

  /**
   * Returns any folder linked to a project property following the same rules as
   * {@link #getProperty(Project, String, String)}.
   *
   * @see #getProperty(Project, String, String)
   *
   * @param project  The project.
   * @param name     The name of the project property.
   * @param fallback The default value to return if not set
   *
   * @return The default property value if provided or otherwise a fallback <code>new File(fallback)</code>.
   */
  public static File getFileProperty(Project project, String name, String fallback) {
    String prop = project.getProperty(name);
    if (prop == null) prop = fallback;
    // A relative value resolves against the JVM working directory, not the Ant project basedir.
    return new File(prop);
  }

  /**
   * @return today's date as a string following the format yyyyMMdd.
   */
  public static String today() {
    // A new formatter per call, since SimpleDateFormat is not thread-safe; the default time zone
    // decides the day, always eight digits.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    return formatter.format(new Date());
  }

  /**
   * Initialise a new task instance using the project and task name of the container.
   *
   * @param container The task container.
   * @param clazz     The class of the task to create
   *
   * @return The new task
   */
  public static <T extends Task> T newTask(Task container, Class<T> clazz) {
    try {
      // The class needs an accessible no-argument constructor; any failure here, including from
      // init, becomes a BuildException.
      T task = clazz.newInstance();
      task.setProject(container.getProject());
      task.setTaskName(container.getTaskName());
      // init runs only after project and task name are set, so the new task logs under the
      // container's name.
      task.init();
      return task;
    } catch (Throwable ex) {
      throw new BuildException(ex);
    }
  }

}
