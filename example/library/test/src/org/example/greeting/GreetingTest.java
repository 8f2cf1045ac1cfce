/*
 * Checks that greeting "Ivy" gives "Hello, Ivy!" through the resource bundle.
 */
package org.example.greeting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreetingTest {

  @Test
  public void greet() {
    assertEquals("Hello, Ivy!", Greeting.greet("Ivy"));
  }

}
