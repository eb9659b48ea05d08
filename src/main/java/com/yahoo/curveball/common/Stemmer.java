package com.yahoo.curveball.common;

import java.util.StringTokenizer;

import org.tartarus.snowball.ext.PorterStemmer;

public class Stemmer {
	
	/**
	 * setCurrent, stem and getCurrent share this one stemmer's state, so a Stemmer must not be
	 * used from several threads at once.
	 */
	private PorterStemmer porterStemmer = new PorterStemmer();
	
	/**
	 * Stems a given term/n-gram
	 * 
	 * @param term The actual term/n-gram to be stemmed.
	 * @return Returns the stemmed term, e.g., 'running' will be stemmed as 'run'
	 */
	public String stemTerm(final String term) {
		porterStemmer.setCurrent(term);
		porterStemmer.stem();
		return porterStemmer.getCurrent();
	}
	
	/**
	 * Stems a given query (with space separator)
	 * 
	 * @param query The separated query terms. Each term is stemmed separately.
	 * @param separator The query term separator. For example, 'cheap hotels in las vegas' should have ' ' as separator.
	 *
	 * @return Returns the stemmed query
	 */
	public String stemQuery(final String query, final String separator) {
		StringBuilder stemmedNgramBuilder = new StringBuilder();
		// Every character of separator is a delimiter and empty tokens are skipped, so "a  b" with
		// " " becomes "a b".
		StringTokenizer tokenizer = new StringTokenizer(query, separator);
		while (tokenizer.hasMoreTokens()) {
			final String stemmedTerm = stemTerm(tokenizer.nextToken());
			stemmedNgramBuilder.append(stemmedTerm).append(separator);
		}
		if (stemmedNgramBuilder.length() > 0) {
			// Drops the trailing separator; an empty query gives "".
			stemmedNgramBuilder.setLength(stemmedNgramBuilder.length() - separator.length());
		}
		return stemmedNgramBuilder.toString();
	}
	
	public static void main(final String[] args) {
		final String query = "hotels in las vegas";
		final Stemmer stm = new Stemmer();
		final String stemmedQuery = stm.stemQuery(query, " ");
		System.out.println("Actual query " + query + " stemmed query: " + stemmedQuery);
	}
}
