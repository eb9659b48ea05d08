/*
 * Stand-in for the query canonicalizer library lib.Canon, which can't be had here.
 * Only the members the Pig UDFs call; stemming is handed on to Lucene's PorterStemmer.
 */
package lib;

import java.text.Normalizer;
import java.util.Arrays;

import org.tartarus.snowball.ext.PorterStemmer;

public class Canon {

	private final PorterStemmer stemmer = new PorterStemmer();

	public Canon() {
	}

	// the real library loads its data from dataPath; the stand-in needs none
	public void init(String dataPath) {
	}

	// exact canon: lower-case, accents folded, letters and digits only, single spaces
	public String getCanonForm(String query, int flags) {
		String folded = Normalizer.normalize(query.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		return folded.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	// phrase canon: the exact canon with each word stemmed
	public String getPhraseForm(String query, int flags) {
		String canon = getCanonForm(query, flags);
		if (canon.isEmpty()) {
			return canon;
		}
		String[] words = canon.split(" ");
		for (int i = 0; i < words.length; i++) {
			stemmer.setCurrent(words[i]);
			stemmer.stem();
			words[i] = stemmer.getCurrent();
		}
		return String.join(" ", words);
	}

	// variant canon: the phrase canon with its words sorted
	public String getVariantForm(String query, int flags) {
		String[] words = getPhraseForm(query, flags).split(" ");
		Arrays.sort(words);
		return String.join(" ", words);
	}
}
