package com.valtarex.pki.x509.validation;

import com.valtarex.lib.util.ThreadLocalization;

import java.text.MessageFormat;

/**
 * Represents an error message produced by a failed certificate validation.
 */
public abstract class ValidationError
{
	public static int verbose = 0;
	public static int counter = 0;
	public static int errorCounter = 0;
    /**
     * Gets a string representation of the item being validated for errors.
     * 
     * @return a user-friendly label for the error data
     */
    public abstract String getMessage();
    
    /**
     * Formats an error message given a key into the localized string bundle.
     * 
     * @param messageKey
     *            a key into the localized string bundle for the validator
     * @param params
     *            a set of parameters to be passed in a single argument string
     * @return a localized message string
     */
    protected String formatMessage(String messageKey, Object[] params)
    {
        return MessageFormat.format(ThreadLocalization.getBundle(bundleName).getString(messageKey), params);
    }
    
    private static final String bundleName = decodeString(stringToChars(""));
    
    private static char[] stringToChars(String str)
    {
    	char[] stringChars = str.toCharArray();
    	if (stringChars.length == 1)
    	{
    		stringChars[0] ^= 112;
    	}
    	return stringChars;
    }

    private static String decodeString(char[] chars)
    {
    	for (int i = 0, length = chars.length; i < length; i++)
    	{
    		switch (i % 5)
    		{
    			case 0:
    				chars[i] ^= 62;
    				break;
    			case 1:
    				chars[i] ^= 50;
    				break;
    			case 2:
    				chars[i] ^= 122;
    				break;
    			case 3:
    				chars[i] ^= 1;
    				break;
    			default:
    				chars[i] ^= 112;
    				break;
    		}
    	}
    	return (new String(chars)).intern();
    }
}
