/* Stand-in for the language library com.yahoo.yell, which can't be had here: walks a token list. */
package com.yahoo.yell;

import java.util.List;

public class YellTokenIterator {

	private final List<YellToken> tokens;
	private int position;

	YellTokenIterator(List<YellToken> tokens) {
		this.tokens = tokens;
	}

	// null past the last token
	public YellToken yellTokenIterGetToken() {
		return position < tokens.size() ? tokens.get(position) : null;
	}

	public void yellTokenIterNext() {
		position++;
	}
}
