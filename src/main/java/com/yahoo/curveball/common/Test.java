/*
 * Prints the two sample strings if they match after removing every non-alphanumeric run and
 * ignoring case; "amazon com" and "amazon.com" both become "amazoncom", so the line is printed.
 */
package com.yahoo.curveball.common;

public class Test {
  
  public static void main(final String[] args) {
    final String col1 = "amazon com";
    final String col2 = "amazon.com";
    final String tmpCol1 = col1.replaceAll("[^a-zA-Z0-9]+", "");
    final String tmpCol2 = col2.replaceAll("[^a-zA-Z0-9]+", "");
    if (tmpCol1.equalsIgnoreCase(tmpCol2)) {
      System.out.println(col1 + "\t" + col2);
    }
  }

}
