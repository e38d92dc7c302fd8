/*
 * Map key for a certificate and an optional issuer. Two keys match only when their certificates
 * are equal and their issuers are both null or equal, and hashCode follows the same rule.
 */
package com.valtarex.pki.x509.validation.locators;

import java.security.cert.X509Certificate;

class CacheKey {
  private X509Certificate certificate;
  
  private X509Certificate issuer; final CachingCRLLocator locator;

  public CacheKey(CachingCRLLocator cachingCRLLocator, X509Certificate certificate, X509Certificate issuer) {
    this.locator = cachingCRLLocator;
    this.certificate = certificate;
    this.issuer = issuer;
  }

  @Override
  public boolean equals(Object other) {
    CacheKey otherKey = (CacheKey) other;
    if (this.issuer == null) {
      if (otherKey.issuer == null) {
        return this.certificate.equals(otherKey.certificate);
      }
      return false;
    }
    if (otherKey.issuer == null) {
      return false;
    }
    return (this.certificate.equals(otherKey.certificate)) && (this.issuer.equals(otherKey.issuer));
  }

  @Override
  public int hashCode()
  {
    if (this.issuer != null) {
      // Both hashes are XORed, so swapping certificate and issuer gives the same hash; equals
      // still tells the two keys apart.
      return this.certificate.hashCode() ^ this.issuer.hashCode();
    }
    return this.certificate.hashCode();
  }
}
