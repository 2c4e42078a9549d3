/*
 * Converts between non-negative integers and base-62 strings whose digits run 0-9, then A-Z, then
 * a-z, so 'A' is 10 and 'a' is 36. dec2base62 emits digits from the highest power of 62 down, and
 * decode sums them from the rightmost digit up into a BigInteger.
 */
package com.dortario.hktbvalueoffer.common;

import java.math.BigInteger;

public class Base62Converter
{
   private static String digitList = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
   public static final BigInteger BASE = BigInteger.valueOf(62);
   
   /**
    * Writes num in base 62, most significant digit first. For example, 125 gives "21" (2*62 + 1).
    * 0 gives "0".
    */
   public static String dec2base62(int num){
	   String out="";
	   
	   double number=Math.floor(Math.log(num)/Math.log(62));
	   double temp;
	   
	   // log(0) is negative infinity, and rounding can leave an exact power of 62 one digit short
	   int counter=num > 0 ? (int)number : 0;
	   // Example: for 62 the log ratio may come out just under 1, giving counter 0; since 62^1 <=
	   // 62 it is raised to 1 and the result is "10".
	   if(Math.pow(62, counter + 1) <= num) counter++;
	   for(int t=counter; t>=0; t--){
		   temp=Math.pow(62, t);
		   // divided_value stays below 62 because each earlier pass subtracted its own digit's
		   // share, so the substring always picks one character.
		   int divided_value=(int) (num/temp);
		   String temp_result=digitList.substring(divided_value, divided_value + 1); 
		   out=out + temp_result;
		   int multipled_value=(int) (divided_value * temp);
		   num=num-multipled_value;
	   }
	   return out;
   }
   
   public static BigInteger decode (String string)
   {
      if (string.length () == 0)
         throw new IllegalArgumentException ("string must not be empty");
      // Every character is checked before any arithmetic, so a bad digit throws instead of
      // producing a partial value.
      for (int i = 0; i < string.length (); i++)
         if (digitList.indexOf (string.charAt (i)) < 0)
            throw new IllegalArgumentException ("not a base-62 digit: " + string.charAt (i));
      
      BigInteger result = BigInteger.ZERO;
	try{
      for (int i = 0, digits = string.length (); i < digits; i++)
      {
         // Reads from the right so that i is the digit's power: for "21", i=0 takes '1' (1) and
         // i=1 takes '2' (2*62), totalling 125.
         int digit = digitList.indexOf (string.charAt (digits-i-1));
         result = result.add (BigInteger.valueOf (digit).multiply (BASE.pow (i)));
      }
	}catch(Exception e){
		e.printStackTrace();
	}
      return result;
   }
}
