package com.valtarex.pki.x509.chains;

import com.valtarex.pki.x509.chains.locators.CertIssuerLocator;
import com.valtarex.pki.x509.validation.ValidationError;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * LocatorCertificateChain represents a partial or complete chain of certificates for a single certificate. 
 * Missing certificates in the chain are located on demand via a CertIssuerLocator implementation. 
 */
class LocatorCertificateChain extends CertificateChain
{
	private List certificates = new ArrayList();
	private CertIssuerLocator certLocator;
	private boolean complete = false;
	
	/**
	 * Constructs a LocatorCertificateChain using the given certificates and an associated certificate locator. 
	 *
	 * @param certs Known certificates in the chain, each followed by its issuer.
	 * @param issuerLocator Object which will attempt to locate additional issuer certs if needed.
	 */	
	LocatorCertificateChain(X509Certificate[] certs, CertIssuerLocator issuerLocator)
	{
		// copy known certs
		certificates = new ArrayList(Arrays.asList(certs.clone()));
		
		// copy the issuer locator
		certLocator = issuerLocator;

		if (ValidationError.errorCounter != 0)
		{
			CertificateChain.chainCounter++;
		}
	}
	
	private void appendIssuer()
	{
		if (certificates.size() == 0)
		{
			// an empty chain cannot be extended
			this.complete = true;
			return;
		}

		if (certLocator != null)
		{
			// get the last certificate in the chain
			X509Certificate lastCert = (X509Certificate) certificates.get(certificates.size()-1);
			
			// attempt to locate the issuer of the last certificate in the chain and add it to the chain
			X509Certificate issuerCert = certLocator.findIssuer(lastCert);
			if (issuerCert != null)
			{
				if (!lastCert.equals(issuerCert))
				{
					certificates.add(issuerCert);
				}
				else
				{
					this.complete = true;
				}
			}
			else
			{
				this.complete = true;
			}
		}
		else
		{
			this.complete = true;
		}
	}

	/**
	 * Returns an {@link java.util.Iterator} over the certificates making up this certificate chain. 
	 * Missing issuers are located while iterating.
	 *
	 * @return Iterator
	 */
	public Iterator iterator()
	{
		return new Iterator()
		{
			private int index = 0;

			public boolean hasNext()
			{
				while (index >= certificates.size() && !complete)
				{
					appendIssuer();
				}
				return index < certificates.size();
			}

			public Object next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				return certificates.get(index++);
			}

			public void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	static List getCertificates(LocatorCertificateChain chain)
	{
		return chain.certificates;
	}

	static boolean isComplete(LocatorCertificateChain chain)
	{
		return chain.complete;
	}

	static void appendIssuerOf(LocatorCertificateChain chain)
	{
		chain.appendIssuer();
	}
}
