package com.yahoo.curveball.common;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Partitioner;

public class CustomMR {
	// Groups keys by their first tab-separated column
	public static class FirstColumnKeyGroupComparator extends WritableComparator 
    {
        public FirstColumnKeyGroupComparator() {           
            // Passing true makes the comparator create Text instances, so compare receives
            // deserialized keys.
            super(Text.class, true);
        }

        public int compare(WritableComparable w1, WritableComparable w2)
        {            
            // Only the first column is compared, so "url\ta" and "url\tz" reach one reduce call.
            // The sort on the full key still puts the "a" values ahead of the "z" values.
            String firstColumn1 = ((Text) w1).toString().split("\t",-1)[0];
            String firstColumn2 = ((Text) w2).toString().split("\t",-1)[0];
            
            return firstColumn1.compareTo(firstColumn2);
        }
    }
    
	// Partitions by the first tab-separated column of the key
    public static class FirstColumnPartitioner implements Partitioner<Text, Text>
    {
        public void configure(JobConf conf) {}
 
        @Override 
        public int getPartition(Text key, Text values, int numPart)
        {
            try
            {                               
                String key_val = key.toString().split("\t",-1)[0];               
                // The mask clears the sign bit, so a negative hashCode still yields a partition in
                // [0, numPart). Input that fails here goes to partition 0.
                return (key_val.trim().hashCode()&Integer.MAX_VALUE)%numPart;
            }
            catch (Exception e) 
            {
                System.err.println("Error in PearlPartitioner");
                e.printStackTrace();
                return 0;
            }
        }
    }
}
