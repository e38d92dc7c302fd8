/*
 * Reports that a hostname did not match a certificate; getMessage passes the hostname first and
 * the subject name second to formatMessage, with a key decoded once at class load.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class HostnameMismatchError extends ValidationError
{
	private final String hostname;
	private final X509Certificate certificate;
	
	private static final String messageKey;
	
	static
	{
		String string_ = "";
		messageKey = xorDecode(toXorChars(string_));
	}
	
	private HostnameMismatchError(String hostname, X509Certificate certificate)
	{
		this.hostname = hostname;
		this.certificate = certificate;
	}
	
	public String getMessage()
	{
		return formatMessage(messageKey, new Object[] {
			hostname,
			certificate.getSubjectDN().getName()
		});
	}
	
	/**
	 * The hostname marker is ignored and the call delegates to the private constructor, which
	 * stores both values as given.
	 */
	HostnameMismatchError(String hostname, X509Certificate x509Certificate, HostnameTag hostnameAccessMarker)
	{
		this(hostname, x509Certificate);
	}
	
	private static char[] toXorChars(String s)
	{
		char[] result = s.toCharArray();
		
		// This extra XOR, with the same value as the fifth mask, applies only when the input has
		// exactly one character.
		if (result.length == 1)
		{
			result[0] = (char)(result[0] ^ 0x4f);
		}
		
		return result;
	}
	
	private static String xorDecode(char[] strChars)
	{
		for (int i = 0, n = strChars.length; i < n; i++)
		{
			int mask;
			
			switch (i % 5)
			{
			case 0:
				mask = 0x0b;
				break;
			case 1:
				mask = 0x58;
				break;
			case 2:
				mask = 0x3d;
				break;
			case 3:
				mask = 0x1f;
				break;
			default: 
				mask = 0x4f;
			}
			
			strChars[i] = (char)(strChars[i] ^ mask);
		}
		
		return new String(strChars).intern();
	}
}
