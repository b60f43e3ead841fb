/*
 * Builds time-based client credentials from a caller seed, using the current GMT day of month and
 * hour formatted as ddHH. getPasscode turns that stamp into a sequence number and gives it, a
 * fixed second token and the seed to OtpComputer. getWebStrongKey puts the stamp in front of the
 * key and encrypts the result through RsaCipher. Both methods share one static formatter and reset
 * its time zone before each use.
 */
package com.bradarix.client.lib;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class otpUtil
{
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "ddHH" );

	private static String generatePasscode( String seed )
	throws Exception
	{
		dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		// The literal space makes exactly two tokens; the stamp "0714" parses to sequence number
		// 714, because parseInt drops the leading zero.
		String challenge = dateFormat.format( new Date() ) + " " + "GFDHGFGJNGH";
		StringTokenizer st = new StringTokenizer( challenge );
		if ( st.countTokens() != 2 )
			throw new Exception( "bogus challenge" );

		String s = st.nextToken();
		int num;

		try
		{
			num = Integer.parseInt( s );
		}
		catch ( NumberFormatException _ex )
		{
			throw new Exception( "bogus sequence number '" + s + "'" );
		}

		String seed2 = st.nextToken();
		OtpComputer comp = new OtpComputer( num, seed2, seed, 5 );
		comp.compute();
		return comp.toString();
	}

	public static String getPasscode( String seed )
	throws Exception
	{
		return generatePasscode( seed );
	}

	public static String getWebStrongKey( String key )
	{
		dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
		// For stamp "0714" and key k, the cleartext is "0714" followed by k, encrypted as one raw
		// RSA block.
		String clearKey = dateFormat.format( new Date() ) + key;
		String encryptedKey = null;
		try 
		{
			encryptedKey = RsaCipher.encrypt( clearKey );
		} 
		catch ( UnsupportedEncodingException e ) {}
		
		// Null when the encoding is unsupported or RsaCipher returns null.
		return encryptedKey;
	}
}
