/*
 * Wraps a delegate locator with a synchronized, access-ordered LruCertMap keyed by certificate
 * equals and hashCode. Each certificate's issuer is then looked up once until it is evicted, and
 * null results are cached as well.
 */
package com.valtarex.pki.x509.chains.locators;

import com.valtarex.pki.x509.validation.ValidationError;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

/**
 * A caching certificate/issuer locator using an LRU.  Caching is done based on cert object hash/equals.
 */
public class CachingCertIssuerLocator implements CertIssuerLocator {

    public CachingCertIssuerLocator(CertIssuerLocator certIssuerLocator) {
        // A capacity of 100 keeps at most 99 entries, because LruCertMap evicts once the size
        // reaches the capacity.
        this(100, certIssuerLocator);
    }

    public CachingCertIssuerLocator(int capacity, CertIssuerLocator certIssuerLocator) {
        boolean halted = ChainedCertIssuerLocator.halted;
        this.cache = Collections.synchronizedMap(new LruCertMap(this, capacity, 1f, true, capacity));
        this.delegate = certIssuerLocator;
        if (halted) {
            ValidationError.verbose += 1;
        }
    }

    @Override
    public X509Certificate findIssuer(X509Certificate x509Certificate) {
        X509Certificate issuer = (X509Certificate) cache.get(x509Certificate);
        // A null from get may be a cached null issuer, and containsKey tells that apart from a
        // miss.
        if (issuer == null && !cache.containsKey(x509Certificate)) {
            issuer = delegate.findIssuer(x509Certificate);
            cache.put(x509Certificate, issuer);
        }
        return issuer;
    }

    private final Map cache;
    private final CertIssuerLocator delegate;
}
