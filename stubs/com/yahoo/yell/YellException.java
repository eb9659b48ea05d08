/* Stand-in for the language library com.yahoo.yell, which can't be had here: its error type. */
package com.yahoo.yell;

public class YellException extends Exception {

	public YellException(String message) {
		super(message);
	}
}
