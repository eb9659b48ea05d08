/*
 * A Pig function that returns its first field unchanged when any char is outside 7-bit ASCII.
 * Otherwise it returns null, and it also returns null for null or empty input and on any
 * exception.
 */
package com.yahoo.curveball.common;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class ContainsAccentedCharacter extends EvalFunc<String>
{
	/**
	 * True for code units 0 to 127, so every accented letter and every surrogate half counts as
	 * non-ASCII.
	 */
	private boolean isAscii(char ch) {
        if (ch < 128) 
            return true;                
        return false;
    }
    @Override
    public String exec(Tuple input) throws IOException
    {
        if (input == null || input.size() == 0)  return null;
        
        try
        {
        	String query = (String)input.get(0);
        	
        	if(query == null) return null;
        	
            for(int i=0;i<query.length();i++)
            {
            	char ch = query.charAt(i);
            	// Stops at the first non-ASCII char, so for "café" it returns at index 3.
            	if(!isAscii(ch))
            		return query;
            }
            return null;
        }
        catch(Exception e)
        {
            System.err.println("Failed to process input; error - " + e.getMessage());
            return null;
        }                                
    }    
}
