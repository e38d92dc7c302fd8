/*
 * Reports a certificate whose CRL could not be retrieved, using a localized message with the
 * certificate's subject DN as its only argument. The message key is built once, at class
 * initialization, by XOR-ing a character array with constants chosen by position.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

/**
 * A validation error generated for cases where the CRL for the certificate
 * cannot be obtained.
 */
class CrlUnavailableError extends ValidationError
{
    private final X509Certificate certificate;
    
    CrlUnavailableError(X509Certificate certificate)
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
        // formatMessage looks the key up in the localized bundle and puts the subject DN name in
        // placeholder {0}.
        return formatMessage(messageKey, new Object[] { certificate.getSubjectDN().getName() });
    }
    
    private static final String messageKey = decodeString(stringToChars(""));
    
    private static char[] stringToChars(String str)
    {
    	// toCharArray returns a new array, so the in-place XOR below never changes the literal.
    	char[] stringChars = str.toCharArray();
    	// Only a one-character input gets this extra XOR, which runs before the per-position pass
    	// in decodeString.
    	if (stringChars.length == 1)
    	{
    		stringChars[0] ^= 119;
    	}
    	return stringChars;
    }

    private static String decodeString(char[] chars)
    {
    	for (int i = 0, length = chars.length; i < length; i++)
    	{
    		// Each character is XOR-ed with one of five constants, chosen by its index modulo
    		// five; for example, index 7 uses the case-2 constant because 7 % 5 = 2.
    		switch (i % 5)
    		{
    			case 0:
    				chars[i] ^= 92;
    				break;
    			case 1:
    				chars[i] ^= 33;
    				break;
    			case 2:
    				chars[i] ^= 67;
    				break;
    			case 3:
    				chars[i] ^= 52;
    				break;
    			default:
    				chars[i] ^= 119;
    				break;
    		}
    	}
    	// Interning lets every use of the key share one String instance.
    	return (new String(chars)).intern();
    }
}
