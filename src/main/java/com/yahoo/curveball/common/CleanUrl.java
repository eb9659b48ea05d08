/*
 * Declares a class with no fields or methods.
 */
package com.yahoo.curveball.common;

public class CleanUrl {
}
