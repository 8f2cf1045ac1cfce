package org.example.site;

import org.example.greeting.Greeting;

/**
 * The welcome message of the site.
 */
public final class Welcome {

  /**
   * @return The message shown to visitors.
   */
  public static String message() {
    // Compiles only once the greeting milestone jar is retrieved into lib.
    return Greeting.greet("visitor");
  }

}
