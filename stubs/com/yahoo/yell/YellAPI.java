/*
 * Stand-in for the language library com.yahoo.yell, which can't be had here.
 * English only; words are runs of letters and digits, stemmed by Lucene's PorterStemmer.
 */
package com.yahoo.yell;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tartarus.snowball.ext.PorterStemmer;

public class YellAPI {

	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	// the real library loads its data from rootDir and confFile; the stand-in needs none
	public void yellInit(String rootDir, String confFile, int flags) throws YellException {
	}

	public YellLang yellLangOpen(String lang) throws YellException {
		if (!"en".equals(lang)) {
			throw new YellException("language not supported: " + lang);
		}
		return new YellLang(lang);
	}

	public void yellLangClose(YellLang lang) throws YellException {
	}

	public void yellFree() throws YellException {
	}

	public YellTokenList yellTextTokenize(YellLang lang, YellTokenizationAction action, String text)
			throws YellException {
		List<YellToken> tokens = new ArrayList<YellToken>();
		PorterStemmer stemmer = new PorterStemmer();
		Matcher matcher = WORD.matcher(text == null ? "" : text);
		while (matcher.find()) {
			String stem = null;
			if (action.stemOption != 0) {
				stemmer.setCurrent(matcher.group());
				stemmer.stem();
				stem = stemmer.getCurrent();
			}
			tokens.add(new YellToken(matcher.group(), stem));
		}
		return new YellTokenList(tokens);
	}
}
