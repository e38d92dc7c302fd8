/*
 * Reports a revoked certificate with a localized message that names its subject DN. The message
 * key is built at class initialization by XOR-ing characters with constants selected by position.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

/**
 * A validation error generated for cases where the certificate has been
 * revoked.
 */
class RevokedCertificateError extends ValidationError
{
    private final X509Certificate certificate;
    
    RevokedCertificateError(X509Certificate certificate)
    {
        this.certificate = certificate;
    }
    
    /*
     * (non-Javadoc)
     * @see com.valtarex.pki.x509.validation.ValidationError#getMessage()
     */
    @Override
    public String getMessage()
    {
        // formatMessage looks the key up in the localized bundle and puts the subject DN in
        // placeholder {0}.
        return formatMessage(messageKey, new Object[] { certificate.getSubjectDN().getName() });
    }
    
    private static final String messageKey = decodeString(stringToChars(""));
    
    private static char[] stringToChars(String str)
    {
    	// toCharArray yields a new array, so the in-place XOR leaves the literal untouched.
    	char[] stringChars = str.toCharArray();
    	// A one-character input gets an extra XOR before the pass in decodeString.
    	if (stringChars.length == 1)
    	{
    		stringChars[0] ^= 10;
    	}
    	return stringChars;
    }

    private static String decodeString(char[] chars)
    {
    	for (int i = 0, length = chars.length; i < length; i++)
    	{
    		// The index modulo five picks the constant; index 9, for example, falls to the default
    		// branch because 9 % 5 = 4.
    		switch (i % 5)
    		{
    			case 0:
    				chars[i] ^= 100;
    				break;
    			case 1:
    				chars[i] ^= 10;
    				break;
    			case 2:
    				chars[i] ^= 73;
    				break;
    			case 3:
    				chars[i] ^= 68;
    				break;
    			default:
    				chars[i] ^= 10;
    				break;
    		}
    	}
    	// Interned so that all uses share one instance.
    	return (new String(chars)).intern();
    }
}
