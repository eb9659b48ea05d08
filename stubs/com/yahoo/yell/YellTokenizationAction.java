/* Stand-in for the language library com.yahoo.yell, which can't be had here: tokenization options. */
package com.yahoo.yell;

public class YellTokenizationAction {

	public int segmentationOption;
	public int[] transformationOption;
	public int normalizationOption;
	public int stemOption;
	public int posOption;
}
