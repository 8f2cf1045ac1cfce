package org.example.greeting;

import java.util.ResourceBundle;

/**
 * Says hello, in the words of greeting.properties.
 */
public final class Greeting {

  /**
   * @param name Who to greet.
   * @return The greeting for that name.
   */
  public static String greet(String name) {
    // Looked up on each call; a missing "hello" key throws MissingResourceException.
    return ResourceBundle.getBundle("org.example.greeting.greeting").getString("hello") + ", " + name + "!";
  }

}
