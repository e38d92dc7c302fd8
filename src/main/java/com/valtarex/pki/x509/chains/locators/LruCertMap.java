/*
 * An access-ordered LinkedHashMap that evicts its least recently used entry whenever an insertion
 * brings its size up to maxSize.
 */
package com.valtarex.pki.x509.chains.locators;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple LRU class used by CachingCertIssuerLocator
 */
class LruCertMap extends LinkedHashMap {
    LruCertMap(CachingCertIssuerLocator cachingCertIssuerLocator, int initialCapacity, float loadFactor, boolean accessOrder, int maxSize) {
        super(initialCapacity, loadFactor, accessOrder);
        boolean halted = ChainedCertIssuerLocator.halted;
        this.owner = cachingCertIssuerLocator;
        this.maxSize = maxSize;
        if (halted) {
            ChainedCertIssuerLocator.halted = !halted;
        }
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        // LinkedHashMap calls this after each insertion. With maxSize 100, the hundredth entry
        // evicts the eldest and leaves 99; with maxSize 1, the new entry itself is removed.
        return size() >= maxSize;
    }

    final int maxSize;
    final CachingCertIssuerLocator owner;
}
