/* Stand-in for the language library com.yahoo.yell, which can't be had here: one token. */
package com.yahoo.yell;

public class YellToken {

	private final String original;
	private final String stem;

	YellToken(String original, String stem) {
		this.original = original;
		this.stem = stem;
	}

	// 0: a word
	public int yellTokenGetType() {
		return 0;
	}

	public int yellTokenGetNumStems() {
		return stem == null ? 0 : 1;
	}

	public String yellTokenGetStem(int index) {
		return stem;
	}

	public String yellTokenGetOriginal() {
		return original;
	}
}
