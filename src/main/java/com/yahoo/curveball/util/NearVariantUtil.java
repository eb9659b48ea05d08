/*
 * Normalizes queries and URLs, loads word lists and tab-separated maps from files, builds word and
 * character n-grams, and decides whether two queries are near variants of each other. Every method
 * is static and no state is shared, so calls need no set order. The two-argument isNearVariant
 * calls the five-argument one, which chains the smaller helpers: normalizeQuery, then
 * removeStopWords and words, then a plain word compare, a join compare, a Stemmer compare,
 * isOrthoVariant (stripForOrtho plus isOneEditApart) and findBestLongForm.
 */
package com.yahoo.curveball.util;

import com.yahoo.curveball.common.Stemmer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NearVariantUtil {

	// lower-cases, keeps letters, digits, '%' and '+' (for URL-decoding later) and collapses spaces
	public static String normalizeQuery(String query) {
		StringBuilder sb = new StringBuilder();
		for (char ch : query.toLowerCase().toCharArray()) {
			// Any other character becomes a space, so "Cheap  Hotels!" gives "cheap  hotels "
			// before the spaces are collapsed.
			sb.append(Character.isLetterOrDigit(ch) || ch == '%' || ch == '+' ? ch : ' ');
		}
		// Input made only of punctuation comes back as the empty string.
		return sb.toString().replaceAll(" +", " ").trim();
	}

	/**
	 * Normalizes, URL-decodes, then normalizes again: "cheap%20hotels" survives the first pass,
	 * decodes to "cheap hotels", and the second pass cleans what decoding produced. A malformed
	 * escape such as "100%" makes decode throw, so the first-pass result is kept.
	 */
	public static String normalizeQueryHeavy(String query) {
		query = normalizeQuery(query);
		try {
			query = URLDecoder.decode(query, "UTF-8");
		} catch (Exception e) {
			// keep the query as it is
		}
		return normalizeQuery(query);
	}

	// lower-case, without scheme, leading "www." and trailing '/'
	public static String normalizeUrl(String url) {
		url = url.toLowerCase().trim().replaceFirst("^https?://", "");
		if (url.startsWith("www.")) {
			url = url.substring(4);
		}
		return url.replaceAll("/+$", "");
	}

	// the lines of a file; null when the path is null or the file can't be read
	private static List<String> readLines(String file) {
		if (file == null) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			// The failure is only printed, so callers see null for both a null path and an
			// unreadable file.
			System.out.println("failed to process " + file);
			return null;
		}
		return lines;
	}

	/**
	 * Returns null when the file is null or unreadable; lines are trimmed, blank lines are skipped
	 * and duplicate lines merge.
	 */
	public static HashSet<String> readFileIntoHashSet(String file) {
		List<String> lines = readLines(file);
		if (lines == null) {
			return null;
		}
		HashSet<String> output = new HashSet<String>();
		for (String line : lines) {
			if (line.trim().length() > 0) {
				output.add(line.trim());
			}
		}
		return output;
	}

	public static HashMap<String, String> readFileIntoHashMap(String file, int keyColumn, int valueColumn) {
		List<String> lines = readLines(file);
		if (lines == null) {
			return null;
		}
		HashMap<String, String> output = new HashMap<String, String>();
		for (String line : lines) {
			// The limit of -1 keeps trailing empty columns, so "a\tb\t" has three tokens. Lines
			// with too few columns are skipped, and a later line with the same key overwrites an
			// earlier one.
			String[] tokens = line.split("\t", -1);
			if (tokens.length > Math.max(keyColumn, valueColumn)) {
				output.put(tokens[keyColumn], tokens[valueColumn]);
			}
		}
		return output;
	}

	private static String[] words(String text) {
		String trimmed = text.trim();
		// Without this guard, splitting an empty string would yield one empty word instead of
		// none.
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	public static ArrayList<String> generateWordNGram(String text, int n) {
		String[] words = words(text);
		ArrayList<String> ngrams = new ArrayList<String>();
		// For "red leather shoes" with n = 2 this gives "red leather" and "leather shoes". Text
		// with fewer than n words, or n <= 0, gives an empty list.
		for (int i = 0; n > 0 && i + n <= words.length; i++) {
			ngrams.add(String.join(" ", Arrays.copyOfRange(words, i, i + n)));
		}
		return ngrams;
	}

	public static HashSet<String> generateAllNGrams(String text, int maxWords) {
		HashSet<String> ngrams = new HashSet<String>();
		for (int n = 1; n <= maxWords; n++) {
			ngrams.addAll(generateWordNGram(text, n));
		}
		return ngrams;
	}

	private static HashSet<String> characterNGrams(String text, int n) {
		HashSet<String> grams = new HashSet<String>();
		for (int i = 0; i + n <= text.length(); i++) {
			grams.add(text.substring(i, i + n));
		}
		return grams;
	}

	// Jaccard similarity of the character n-gram sets
	public static double findCharacterNGramSimilarity(String a, String b, int n) {
		// Equal strings return 1 even when they are shorter than n and would have no grams.
		if (a.equals(b)) {
			return 1;
		}
		HashSet<String> gramsA = characterNGrams(a, n);
		HashSet<String> gramsB = characterNGrams(b, n);
		if (gramsA.isEmpty() || gramsB.isEmpty()) {
			return 0;
		}
		HashSet<String> union = new HashSet<String>(gramsA);
		union.addAll(gramsB);
		// retainAll turns gramsA into the intersection, so it must run after the union is copied.
		// For "night" and "nacht" with n = 2 the result is {ht}, against a union of 7, giving 1/7.
		gramsA.retainAll(gramsB);
		return (double) gramsA.size() / union.size();
	}

	public static void incrMap(HashMap<String, Double> map, String key, double value) {
		Double total = map.get(key);
		map.put(key, (total == null ? 0 : total) + value);
	}

	public static String removeStopWords(String query, HashSet<String> stopWords) {
		StringBuilder sb = new StringBuilder();
		for (String word : words(query)) {
			// A null stop-word set keeps every word; kept words are joined by single spaces.
			if (stopWords == null || !stopWords.contains(word)) {
				sb.append(word).append(" ");
			}
		}
		return sb.toString().trim();
	}

	// without accents, spaces and punctuation
	private static String stripForOrtho(String text) {
		String folded = Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD);
		// NFD splits an accented letter into its base letter and a combining mark, and dropping
		// \p{M} removes the accent. Anything that is not a letter or digit is then removed, so
		// "Café-Bar" becomes "cafebar".
		return folded.replaceAll("\\p{M}+", "").replaceAll("[^\\p{L}\\p{N}]+", "");
	}

	// true when one insert, delete, replace or swap of two neighbours turns a into b
	private static boolean isOneEditApart(String a, String b) {
		if (a.length() > b.length()) {
			return isOneEditApart(b, a);
		}
		if (b.length() - a.length() > 1) {
			return false;
		}
		int i = 0;
		// After this loop, i is the length of the common prefix.
		while (i < a.length() && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		if (i == a.length()) {
			// a is a prefix of b here, so this is one edit only when b has exactly one extra last
			// character; equal strings return false.
			return b.length() == a.length() + 1;
		}
		if (a.length() < b.length()) {
			return a.substring(i).equals(b.substring(i + 1));
		}
		if (a.substring(i + 1).equals(b.substring(i + 1))) {
			return true;
		}
		// Checks for a swap of two neighbours. For "recieve" and "receive", i = 3; the replace
		// test fails, but 'i' and 'e' are swapped and "ve" matches, so the result is true.
		return i + 1 < a.length() && a.charAt(i) == b.charAt(i + 1) && a.charAt(i + 1) == b.charAt(i)
				&& a.substring(i + 2).equals(b.substring(i + 2));
	}

	public static boolean isOrthoVariant(String a, String b) {
		String strippedA = stripForOrtho(a);
		String strippedB = stripForOrtho(b);
		if (strippedA.equals(strippedB)) {
			return true;
		}
		// Both stripped strings need at least 5 characters for the one-edit rule, so short pairs
		// like "cat" and "car" don't count.
		return strippedA.length() >= 5 && strippedB.length() >= 5 && isOneEditApart(strippedA, strippedB);
	}

	/*
	 * Finds the longest run of words of longText whose first letters spell a word of shortText,
	 * such that the word in place of the run turns longText into shortText.
	 */
	public static String findBestLongForm(String longText, String shortText) {
		String[] longWords = words(longText);
		String target = String.join(" ", words(shortText));
		// Runs are tried longest first, then left to right, and the first match wins. For
		// "registered nurse salary" against "rn salary", the 3-word run gives "rns", which fails;
		// the 2-word run at 0 gives "rn salary", so "registered nurse" is returned.
		for (int len = longWords.length; len >= 2; len--) {
			for (int start = 0; start + len <= longWords.length; start++) {
				StringBuilder acronym = new StringBuilder();
				for (int i = start; i < start + len; i++) {
					acronym.append(longWords[i].charAt(0));
				}
				List<String> replaced = new ArrayList<String>(Arrays.asList(longWords).subList(0, start));
				replaced.add(acronym.toString());
				replaced.addAll(Arrays.asList(longWords).subList(start + len, longWords.length));
				if (String.join(" ", replaced).equalsIgnoreCase(target)) {
					return String.join(" ", Arrays.copyOfRange(longWords, start, start + len));
				}
			}
		}
		return null;
	}

	/*
	 * Returns 0 when variant is not a near variant of query, else the first rule that holds:
	 * 1 same words, 2 split/join, 3 plural/singular (same stems), 4 spelling, 5 abbreviation.
	 * ignoreOrder sorts the words for rules 1 and 3; the others read the queries in their order.
	 */
	public static int isNearVariant(HashSet<String> stopWords, String query, String variant,
			boolean dropStopWords, boolean ignoreOrder) {
		query = normalizeQuery(query);
		variant = normalizeQuery(variant);
		if (dropStopWords && stopWords != null) {
			query = removeStopWords(query, stopWords);
			variant = removeStopWords(variant, stopWords);
		}
		String[] queryWords = words(query);
		String[] variantWords = words(variant);
		// Sorting changes only the word arrays; rule 2 and the later rules still read the query
		// and variant strings.
		if (ignoreOrder) {
			Arrays.sort(queryWords);
			Arrays.sort(variantWords);
		}
		if (Arrays.equals(queryWords, variantWords)) {
			return 1;
		}
		// Joined forms match, so "e bay" and "ebay" count as a split/join.
		if (query.replace(" ", "").equals(variant.replace(" ", ""))) {
			return 2;
		}
		if (queryWords.length == variantWords.length) {
			Stemmer stemmer = new Stemmer();
			boolean sameStems = true;
			for (int i = 0; i < queryWords.length && sameStems; i++) {
				sameStems = queryWords[i].equals(variantWords[i])
						|| stemmer.stemTerm(queryWords[i]).equals(stemmer.stemTerm(variantWords[i]));
			}
			if (sameStems) {
				return 3;
			}
		}
		if (isOrthoVariant(query, variant)) {
			return 4;
		}
		// Both directions are tried, so either side may be the abbreviation.
		if (findBestLongForm(query, variant) != null || findBestLongForm(variant, query) != null) {
			return 5;
		}
		return 0;
	}

	public static boolean isNearVariant(HashSet<String> stopWords, String query, String variant) {
		// Drops stop words, ignores word order and reduces the rule number to a boolean.
		return isNearVariant(stopWords, query, variant, true, true) > 0;
	}
}
