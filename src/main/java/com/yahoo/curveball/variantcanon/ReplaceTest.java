/*
 * Runs the mapper's singular-to-plural rule, without counters, on a fixed string and prints the
 * result: "duck tour hotel" becomes "duck tours hotels".
 */
package com.yahoo.curveball.variantcanon;

public class ReplaceTest {
	
	public static String convertToPlural(String singular, String plural, String variantCanon) {
		
		if (variantCanon.contains(plural) == false) {
						
			variantCanon = variantCanon.replace(singular, plural);
			
		}
		
		return variantCanon;
		
	}
	
	public static void main(String[] args) {
		
		String variantCanon = "duck tour hotel";
		variantCanon = variantCanon.replace(".", " ");
		
		variantCanon = convertToPlural("duck tour", "duck tours", variantCanon);
		variantCanon = convertToPlural("hotel", "hotels", variantCanon);
		
		System.out.println(variantCanon);
		
	}

}
