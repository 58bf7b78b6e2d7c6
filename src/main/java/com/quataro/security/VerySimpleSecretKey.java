/*
 * Produces a key of twenty space-separated numbers from 0 to 999 and reduces such a key to one
 * whole number from -1000 to 1000; main runs the two calls on ten keys.
 */
package com.quataro.security;

import java.util.Random;
import java.util.StringTokenizer;

public class VerySimpleSecretKey implements SecretKey {
	
	long seed = System.currentTimeMillis();

	public String decodeKey(String key)
	{
		int i=0;
		long z = 0;
		StringTokenizer st = new StringTokenizer(key, " ");
		while(st.hasMoreTokens())
		{
			i++;
			String tok = st.nextToken();
			// Each token adds its value plus its position mod 5, so "3 7" gives z = (3+1)+(7+2) =
			// 13; an empty key gives z = 0 and "0", and a non-numeric token throws
			// NumberFormatException.
			z += Integer.parseInt(tok)+i%5;
		}
		System.out.println("z="+z+"; i="+i+"; res="+1000*Math.sin(z));
		return new Integer((int)(1000*Math.sin(z))).toString();
	}
	
	public String generateKey()
	{
		// The seed is a field, so repeated calls within the same millisecond still get different
		// seeds.
		seed += System.currentTimeMillis()%500;
		Random r = new Random(seed);
		StringBuffer sb = new StringBuffer(200);
		for(int i=0;i<20;i++)
		{
			sb.append(Math.abs(r.nextInt()%1000));
			sb.append(" ");
		}
		
		return sb.toString();		
	}
	
	public static void main(String args[])
	{
		VerySimpleSecretKey vssk = new VerySimpleSecretKey();
		System.out.println("Start");
		for(int i=0;i<10;i++)
		{
			String k = vssk.generateKey();
			String k2 = vssk.decodeKey(k);
			System.out.println(k);
			System.out.println(k2);
			System.out.println("");
		}
		
	}
}
