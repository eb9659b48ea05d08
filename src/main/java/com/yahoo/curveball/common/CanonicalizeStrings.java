/*
 * A Pig function that runs each tab-separated variant in the second field through a Canon set up
 * from the first field. It returns the distinct phrase forms joined by tabs, or "\001" when they
 * collapse to one form.
 */
package com.yahoo.curveball.common;

import java.io.IOException;
import java.util.HashSet;

import lib.Canon;

import org.apache.commons.lang3.StringUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class CanonicalizeStrings extends EvalFunc<String>
{
    /**
     * Created on the first exec call and initialised from that tuple's first field, then reused,
     * so field 0 of later tuples is never read again.
     */
    private Canon canon;
    @Override
    public String exec(Tuple input) throws IOException
    {                          
    	if(canon == null) {
    		canon  = new Canon();
            canon.init((String)input.get(0));
    	}
    	 
        if (input == null || input.size() == 0)  return null;
        
        try
        {
        	String variantLine = (String)input.get(1);
        	if(variantLine == null) return null;
            // The -1 limit keeps trailing empty fields, so "a\t" gives two tokens and the empty
            // one is canonicalised too.
            String[] tokens = variantLine.split("\t",-1);
            HashSet<String> uniqVariants = new HashSet<String>();
            for(int i=0;i<tokens.length;i++)
            {            	
            	String phraseCanon = canon.getPhraseForm(tokens[i],0);
            	uniqVariants.add(phraseCanon);
            }
            
            // For example, "colour\tcolor" with both tokens giving the same phrase form leaves one
            // entry, and the result is "\001" rather than a single form.
            if(uniqVariants.size()<=1)
            	return "\001";
            
            // The HashSet decides the order of the joined forms, so it need not follow the input
            // order.
            String retStr = StringUtils.join(uniqVariants,"\t");            
            return retStr;            
        }
        catch(Exception e)
        {
            System.err.println("Failed to process input; error - " + e.getMessage());
            return null;
        }                                
    }
}
