package com.yahoo.curveball.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class FilterBiddedTerm extends EvalFunc<String>{
  
    boolean  setInitialised   = false;
    boolean  fileInitialised  = false;
    
    boolean  fileExists  = false;
    
    Set<String> navigationalQuerySet = new HashSet<String>();
    
    File navigationalQueryFile = null;    
    
    public String exec(Tuple input) throws IOException {
        
        FileReader inputReader = null;
        BufferedReader reader = null;
        String line = null;              
        
        String inputQueryFile= ""; 
        
        if(input.get(0) != null){
            inputQueryFile = input.get(0).toString();
        }
        
        if(!fileInitialised){
            navigationalQueryFile = new File(inputQueryFile);            
            fileInitialised = true;
            fileExists = navigationalQueryFile.exists();
        }
        
        if(fileExists && !setInitialised){
            
        try{
            inputReader = new FileReader(navigationalQueryFile);
            reader = new BufferedReader(inputReader);
            while ( (line = reader.readLine()) != null) {
                navigationalQuerySet.add(line);
            }
        }catch(Throwable e){
            System.err.println("Reading failed: " + e);
        }finally{
            try{
                if(reader !=null){
                    reader.close();
                }                
            }catch(IOException e){
                System.err.println("Error in closing file handle " + e);
            }
        }
        
        //Make this variable true so that file is not opened again for this task
        setInitialised = true;        
        }
        
        System.out.println("Size of the navigational query set: " + navigationalQuerySet.size());
        
        if(input.get(1) == null){
            return null;
        }
        else{
            String biddedTerm = input.get(1).toString();
            
            if(biddedTerm.length() <= 1){
                return "\u0001";                
            }
            
            if(!navigationalQuerySet.isEmpty() && navigationalQuerySet.contains(biddedTerm)){
                return "\u0001";                
            }        
            
            return biddedTerm;
        }        
    }
}
