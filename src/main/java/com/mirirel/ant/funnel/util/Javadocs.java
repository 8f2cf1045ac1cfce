package com.mirirel.ant.funnel.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Javadoc;

/**
 * Javadoc utility.
 */
public final class Javadocs {

  /**
   * Utility class
   */
  private Javadocs() {
  }

  /**
   * Create a new Javadoc tasks with the common options already set.
   *
   * @param parent
   *          Parent task.
   *
   * @return A new Javadoc task with common options set.
   */
  public static Javadoc newJavadoc(Task parent) {
    // Returned unexecuted so the caller can add sources and a destination before running it.
    Javadoc javadoc = Projects.newTask(parent, Javadoc.class);
    Javadoc.AccessType access = new Javadoc.AccessType();
    // Only public members are documented.
    access.setValue("public");
    javadoc.setAccess(access);
    javadoc.setUse(true);
    javadoc.setNotree(false);
    javadoc.setNonavbar(false);
    javadoc.setNoindex(false);
    javadoc.setSplitindex(true);
    javadoc.setAuthor(true);
    javadoc.setVersion(true);
    javadoc.setNodeprecatedlist(false);
    javadoc.setNodeprecated(false);
    // add copyright notice to the bottom
    String copyright = "Copyright (c) 1999-";
    // The end year comes from the clock at build time, so the footer follows the year of each
    // build.
    copyright += Calendar.getInstance().get(Calendar.YEAR);
    copyright += " Acme Corporation";
    javadoc.setBottom(copyright);
    // add the default links
    List<String> links = getLinks();
    // Each setLink call adds another link; it does not replace the previous one.
    for (String link : links)
      javadoc.setLink(link);

    return javadoc;
  }

  /**
   * Return the default list of interlinks for the javadoc.
   *
   * @return the default list of interlinks.
   */
  public static List<String> getLinks() {
    // A new list on every call, so callers may change it without affecting later calls.
    List<String> list = new ArrayList<String>();
    list.add("http://docs.oracle.com/javase/7/docs/api/");
    list.add("http://docs.oracle.com/javaee/7/api/");
    list.add("http://www.slf4j.org/apidocs/");
    list.add("http://docs.vendor.example/apidocs/bastille/latest/");
    list.add("http://docs.vendor.example/apidocs/berlioz/latest/");
    list.add("http://docs.vendor.example/apidocs/cobble/latest/");
    list.add("http://docs.vendor.example/apidocs/diffx/latest/");
    list.add("http://docs.vendor.example/apidocs/flint/latest/");
    list.add("http://docs.vendor.example/apidocs/furi/latest/");
    list.add("http://docs.vendor.example/apidocs/schematron/latest/");
    list.add("http://docs.vendor.example/apidocs/psbridge/latest/");
    return list;
  }

}
