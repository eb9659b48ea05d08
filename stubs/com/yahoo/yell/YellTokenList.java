/* Stand-in for the language library com.yahoo.yell, which can't be had here: a tokenized text. */
package com.yahoo.yell;

import java.util.List;

public class YellTokenList {

	private final List<YellToken> tokens;

	YellTokenList(List<YellToken> tokens) {
		this.tokens = tokens;
	}

	public YellTokenIterator yellTokenListGetFirst() {
		return new YellTokenIterator(tokens);
	}
}
