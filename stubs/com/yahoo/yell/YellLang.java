/* Stand-in for the language library com.yahoo.yell, which can't be had here: an opened language. */
package com.yahoo.yell;

public class YellLang {

	final String lang;

	YellLang(String lang) {
		this.lang = lang;
	}
}
