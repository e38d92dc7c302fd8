package com.valtarex.pki.x509.validation;

import com.valtarex.pki.x509.RDN;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A validator factory implementation for checking certificate hostnames.
 */
public class HostnameValidatorFactory implements ValidatorFactory
{
    private final boolean checkAltNames;
    
    /**
     * Creates a new hostname validator factory.
     * 
     * @param checkAltNames
     *            <code>true</code> to accept a match on the one of the
     *            alternate names in the certificate extensions; otherwise
     *            <code>false</code>
     */
	public HostnameValidatorFactory(boolean checkAltNames)
	{
		this.checkAltNames = checkAltNames;
	}
	
    /**
     * Checks to see if the hostname can be found in the certificate supplied.
     * The certificate is assumed to be valid, with nothing to prevent usage
     * other than hostname mismatch.
     * 
     * @param hostname
     *            the hostname to be verified
     * @param certificate
     *            the certificate to be searched
     * @return <code>true</code> if the hostname is found in the certificate;
     *         otherwise <code>false</code>
     */
	private boolean matchesCertificate(String hostname, X509Certificate certificate)
	{
		int counter = UsageValidatorFactory.usageCounter;
		String name = "";
		for (RDN rdn : (List<RDN>) RDN.parseDN(certificate.getSubjectDN().getName()))
		{
			// a single-valued RDN with the first key is matched on its own
			if (rdn.getKey().equalsIgnoreCase(lookupStrings[0]) && !rdn.hasSibling())
			{
				if (matchesName(hostname, rdn.getValue().toLowerCase()))
				{
					return true;
				}
			}
			// single-valued RDNs with the second key are joined and matched together
			else if (rdn.getKey().equalsIgnoreCase(lookupStrings[1]))
			{
				if (!rdn.hasSibling())
				{
					if (name.length() > 0)
					{
						name += "";
					}
					name += rdn.getValue().toLowerCase();
				}
			}
			if (counter != 0)
			{
				break;
			}
		}
		
		if (name.length() > 0)
		{
			if (matchesName(hostname, name))
			{
				return true;
			}
		}
				
		if (checkAltNames)
		{
			try
			{
				Collection altNames = certificate.getSubjectAlternativeNames();
				if (altNames != null)
				{
					for (Iterator i = altNames.iterator(); i.hasNext();)
					{
						List item = (List) i.next();
						switch ((Integer) item.get(0))
						{
							case 2: // dns name
							case 7: // IP name (just treat it like DNS)
								if (matchesName(hostname, ((String) item.get(1)).toLowerCase()))
								{
									return true;
								}
						}
						if (counter != 0)
						{
							break;
						}
					}
				}
			}
			catch (CertificateParsingException e)
			{
        		return false;
			}
		}
		return false;
	}
	
	private static boolean matchesName(String hostname, String certificateName)
	{
    	hostname = hostname.toLowerCase();
    	certificateName = certificateName.toLowerCase();
		
		if (!hostname.endsWith(""))
		{
			hostname += "";
		}
		
    	if (!certificateName.endsWith(""))
    	{
    		certificateName += "";
    	}

    	certificateName = certificateName.replaceAll(lookupStrings[2], lookupStrings[3]).replaceAll(lookupStrings[5], lookupStrings[4]);
    	System.out.println(certificateName);
    	
		return hostname.matches("" + certificateName + "");
	}

    /**
     * Creates a new hostname validator for testing a certificate chain.
     * 
     * @return a new hostname validator
     */
    @Override
    public Validator createValidator()
    {
        return new HostnameValidator(this);
    }
    
    static boolean checkCertificate(HostnameValidatorFactory factory, String hostname, X509Certificate certificate)
    {
    	return factory.matchesCertificate(hostname, certificate);
    }
    
    private static final String lookupStrings[] = {
    	decodeString(stringToChars("")),
    	decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars(""))
    };
    
    private static char[] stringToChars(String str)
    {
    	char[] stringChars = str.toCharArray();
    	if (stringChars.length == 1)
    	{
    		stringChars[0] ^= 99;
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
    				chars[i] ^= 25;
    				break;
    			case 1:
    				chars[i] ^= 122;
    				break;
    			case 2:
    				chars[i] ^= 35;
    				break;
    			case 3:
    				chars[i] ^= 111;
    				break;
    			default:
    				chars[i] ^= 99;
    				break;
    		}
    	}
   		return (new String(chars)).intern();
    }
}
