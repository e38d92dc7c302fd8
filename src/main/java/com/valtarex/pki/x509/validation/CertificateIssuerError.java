/*
 * Reports a certificate-issuer validation error whose message combines a key, decoded once by the
 * static initializer, with the certificate's subject name.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class CertificateIssuerError extends ValidationError
{
	private final X509Certificate certificate;
	
	private static final String messageKey;
	
	static
	{
		String string_ = "";
		
		messageKey = xorDecode(toXorChars(string_));
	}
	
	private CertificateIssuerError(X509Certificate certificate)
	{
		this.certificate = certificate;
	}
	
	public String getMessage()
	{
		return formatMessage(messageKey, new Object[] {
			certificate.getSubjectDN().getName()
		});
	}
	
	/**
	 * The marker is never read; it only selects this constructor, which delegates to the private
	 * one.
	 */
	CertificateIssuerError(X509Certificate x509Certificate, UsageTag errorAccessMarker)
	{
		this(x509Certificate);
	}
	
	private static char[] toXorChars(String s)
	{
		char[] result = s.toCharArray();
		
		// Only a one-character string gets this extra XOR before xorDecode runs.
		if (result.length == 1)
		{
			result[0] = (char)(result[0] ^ 0x2b);
		}
		
		return result;
	}
	
	private static String xorDecode(char[] strChars)
	{
		for (int i = 0, n = strChars.length; i < n; i++)
		{
			int mask;
			
			// The mask cycles with period five, so index 7 uses the same mask as index 2.
			switch (i % 5)
			{
			case 0:
				mask = 0x7c;
				break;
			case 1:
				mask = 0x67;
				break;
			case 2:
				mask = 0x1f;
				break;
			case 3:
				mask = 0x22;
				break;
			default: 
				mask = 0x2b;
			}
			
			strChars[i] = (char)(strChars[i] ^ mask);
		}
		
		return new String(strChars).intern();
	}
}
