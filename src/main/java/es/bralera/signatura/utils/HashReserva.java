/*
 * Builds a string by concatenating, with no separators, the current time in milliseconds, the
 * given id and a SecureRandom long. The class cannot be instantiated.
 */
package es.bralera.signatura.utils;

import java.security.SecureRandom;
import java.util.Calendar;

public class HashReserva {
	
	private HashReserva(){
	}
	
	public static String genHash(String id){
		Calendar cal=Calendar.getInstance();
		long timestamp= cal.getTimeInMillis();
		SecureRandom gen=new SecureRandom();
		long random=gen.nextLong();
		// Negation turns a negative value positive, except Long.MIN_VALUE, whose negation
		// overflows back to itself.
		random = (random<0)?-random:random;
		
		return Long.toString(timestamp) + id + Long.toString(random);
	}
}
