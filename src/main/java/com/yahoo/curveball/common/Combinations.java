package com.yahoo.curveball.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class Combinations {

	static HashMap<String, HashSet<String>> termVariantMap;
	
	/**
	 * Every term of the phrase must be a key in termVariantMap. Otherwise get returns null and
	 * iterator() throws. For "this is a test" the map gives 3*1*1*4 = 12 combinations. Each starts
	 * with a space because the combination begins as "".
	 */
	private static void generateCombination(String combination, String phrase, int index, HashSet<String> opSet)
	{
		// Takes the terms of the phrase one at a time and appends each of their variants
		// to the combination built so far; the final combinations are added to opSet
		String[] tokens = phrase.split(" ",-1);
		String term = tokens[index];
		Iterator<String> it = termVariantMap.get(term).iterator();
		if(index == (tokens.length-1)) // last term - so combination added to opSet
		{
			while(it.hasNext())
			{
				String variant = it.next();
				System.out.println(combination + " "+variant);
				opSet.add(combination + " "+variant);
			}
		}
		
		// Both loops share one iterator. At the last term the loop above has already drained it,
		// so this loop does nothing and the recursion stops.
		while(it.hasNext())
		{
			String variant = it.next();
			generateCombination(combination + " "+variant, phrase, index+1, opSet);
		}
		
	}
	public static void main(String[] args) {
		String input = "this is a test";		
		termVariantMap = new HashMap<String,HashSet<String>>();
		HashSet<String> opSet = new HashSet<String>();
		
		HashSet<String> tmpSet = new HashSet<String>();		
		tmpSet.add("this");
		tmpSet.add("htis");
		tmpSet.add("htsi");
		termVariantMap.put("this", tmpSet);
		
		tmpSet = new HashSet<String>();		
		tmpSet.add("is");
		termVariantMap.put("is", tmpSet);
		
		tmpSet = new HashSet<String>();		
		tmpSet.add("a");
		termVariantMap.put("a", tmpSet);
		
		tmpSet = new HashSet<String>();		
		tmpSet.add("test");
		tmpSet.add("tset");
		tmpSet.add("tst");
		tmpSet.add("estt");
		
		termVariantMap.put("test", tmpSet);
		
		generateCombination("", input, 0, opSet);
		
		System.out.println(opSet.toString());
		
		String regex = ".*\\d.*";
		String str = "123";
		if(str.matches(regex))
			System.out.println("MATCHES");
		else
			System.out.println("NO MATCH");
	}

}
