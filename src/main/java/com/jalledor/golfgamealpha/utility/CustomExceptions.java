/*
 * Groups the app's own exceptions; NanValues is a checked exception for NaN results, with a
 * default message and a toString that prefixes the message.
 */
package com.jalledor.golfgamealpha.utility;

public class CustomExceptions {
    public static class NanValues extends Exception{
 		private static final long serialVersionUID = 1L;
		public NanValues(String g){
 			super(g);
 		}
    	public NanValues(){
    		this("NaN values occurred!!!");
 		}
 		@Override
 		public String toString(){
 			return "Nan-value occurrence context: " + getMessage();
 		}
    }
}
