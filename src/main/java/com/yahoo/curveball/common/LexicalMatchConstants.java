package com.yahoo.curveball.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// URLs (in NearVariantUtil.normalizeUrl form) left out of every co-click and query-log join
public class LexicalMatchConstants {

	// the search engines' own pages
	public static final Set<String> BLACKLIST_URLS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("google.com", "bing.com", "search.yahoo.com")));

	// destinations clicked for almost any query
	public static final Set<String> SECONDARY_BLACKLIST_URLS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList("facebook.com", "youtube.com", "en.wikipedia.org")));
}
