package com.yahoo.curveball.common;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import lib.Canon;

import org.apache.commons.lang3.StringUtils;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

/**
* Apply canon tool for each row in <bid_term> \t <List<variant>>
* Output <bid_term> \t <List<dedup'd pcanon(variant)>>
*
*/

public class Canonicalize extends EvalFunc<String> {
   private Canon canon;

   @Override
   public String exec(Tuple input) throws IOException {

       if (canon == null) {
           canon = new Canon();
           canon.init((String)input.get(0));
       }

       if (input == null || input.size() == 0) {
           return null;
       }

       try {
           String variantLine = (String) input.get(1);
           if (variantLine == null) {
               return null;
           }

           String[] tokens = variantLine.split("\t", -1);
           String biddedTerm = tokens[0];
           
           //So this part of the code is not cleaning the bid term..its converting bid term to phrasecanon form
           biddedTerm = canon.getPhraseForm(biddedTerm, 0);
           
           Set<String> uniqVariants = new HashSet<String>();
           for(int i = 1; i < tokens.length; ++i) {
               System.out.println("Input: " + tokens[i]);
               String phraseCanon = canon.getPhraseForm(tokens[i], 0);
               System.out.println("Output: " + phraseCanon);
               if(!phraseCanon.equals(biddedTerm))
            	   uniqVariants.add(phraseCanon);
           }
           if(uniqVariants.size() == 0)
               return "\u0001";
           String retStr = StringUtils.join(uniqVariants, "\t");
           retStr = biddedTerm + "\t" + retStr;
           return retStr;
       } catch (Exception e) {
           System.err.println("Failed to process input; error - " + e.getMessage());
           return null;
       }
   }
}
