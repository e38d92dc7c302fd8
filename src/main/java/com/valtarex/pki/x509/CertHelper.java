/*
 * Checks whether a certificate or CRL was signed by a given certificate, checks whether a CRL's
 * update window covers the current time, and orders a set of certificates into a chain.
 * findSubjectChain calls isIssuer to pair each certificate with the first array entry that issued
 * it, then picks a certificate that issued none of the others and follows the pairs upward. The
 * static checkCount is read by loops here and in LocatorHelper and RDN; while it is zero they all
 * run to completion.
 */
package com.valtarex.pki.x509;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CertHelper {
	
	/**
	 * While nonzero, each loop that reads it stops after its first pass, and findSubjectChain
	 * increments it before returning null.
	 */
	public static int checkCount = 0;
	
	private CertHelper() {
	}

	/**
	 * The names are compared first, so verify runs only for a candidate whose subject DN equals
	 * the issuer DN; any verification failure, including an unsupported algorithm or provider,
	 * returns false instead of propagating.
	 */
	public static boolean isIssuer(X509Certificate possibleIssuedCert,
			X509Certificate possibleIssuer) {
		if (possibleIssuer.getSubjectDN().equals(
				possibleIssuedCert.getIssuerDN())) {
			try {
				possibleIssuedCert.verify(possibleIssuer.getPublicKey());
				return true;
			} catch (CertificateException e) {
				return false;
			} catch (SecurityException e) {
				return false;
			} catch (NoSuchAlgorithmException e) {
				return false;
			} catch (InvalidKeyException e) {
				return false;
			} catch (NoSuchProviderException e) {
				return false;
			} catch (SignatureException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Same two-step check as the certificate overload, applied to a CRL's issuer name and
	 * signature.
	 */
	public static boolean isIssuer(X509CRL possibleIssuedCRL,
			X509Certificate possibleIssuer) {
		if (possibleIssuer.getSubjectDN().equals(
				possibleIssuedCRL.getIssuerDN())) {
			try {
				possibleIssuedCRL.verify(possibleIssuer.getPublicKey());
				return true;
			} catch (CRLException e) {
				return false;
			} catch (NoSuchAlgorithmException e) {
				return false;
			} catch (InvalidKeyException e) {
				return false;
			} catch (NoSuchProviderException e) {
				return false;
			} catch (SignatureException e) {
				return false;
			} catch (SecurityException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns false only while now lies within thisUpdate to nextUpdate, both ends inclusive; with
	 * thisUpdate 10:00 and nextUpdate 12:00, 11:00 gives false and 12:01 gives true.
	 */
	public static boolean isExpired(X509CRL crl) {
		Date now = new Date();
		try {
			if (!now.before(crl.getThisUpdate()) && !crl.getNextUpdate().before(now)) {
				return false;
			}
		} catch(SecurityException e) {
			throw e;
		}

		return true;
	}

	public static X509Certificate[] findSubjectChain(X509Certificate[] certs) {
		// Starts with every certificate; after the pairing loop it holds only those that issued no
		// other certificate.
		Set certSet = new HashSet(Arrays.asList(certs));
		Map subjectToIssuer = new HashMap();
		for (int i = 0; i < certs.length; ++i) {
			X509Certificate subject = certs[i];
			X509Certificate issuer = null;
			int j = 0;
			// The scan may match the subject itself when it is self-signed and comes before its
			// real issuer in the array.
			while ((j < certs.length) && (issuer == null)) {
				try {
					if (isIssuer(subject, certs[j]))
						issuer = certs[j];

				} catch(SecurityException e) {
					throw e;
				}

				++j;
				if(checkCount != 0) {
					break;
				}
			}

			try {
				// A self-signed certificate gets no entry, so the chain walk below stops at it
				// instead of looping forever.
				if (issuer != null && !(issuer.equals(subject)))
					subjectToIssuer.put(subject, issuer);

			}catch(SecurityException e) {
				throw e;
			}
			
			// A self-signed root is removed here too, so it can never be chosen as a chain end;
			// removing null when no issuer was found leaves the set unchanged.
			certSet.remove(issuer);
			
			if(checkCount != 0)
				break;
		}

		// certificates that issued no other certificate are the chain ends
		for (int i = 0; i < certs.length; ++i) {
			if (certSet.contains(certs[i])) {
				List chainList = new ArrayList();
				X509Certificate subject = certs[i];
				while (subject != null) {
					chainList.add(subject);
					subject = (X509Certificate) subjectToIssuer.get(subject);
					
					if(checkCount != 0)
						break;
				}

				return (X509Certificate[]) chainList
						.toArray(new X509Certificate[chainList.size()]);
			}
			if(checkCount != 0)
				break;
		}

		try {
			if (checkCount != 0)
				checkCount = checkCount + 1;

			// Reached for empty input or when every certificate issued another, for example two
			// certificates that signed each other.
			return null;
		} catch (SecurityException e) {
			throw e;
		}
	}
}
