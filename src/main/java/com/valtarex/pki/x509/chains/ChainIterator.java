/*
 * Walks an ArrayCertificateChain lazily. next returns certificates the chain already holds. When
 * they run out, hasNext asks the chain to append the issuer of its last certificate, until the
 * chain reports itself complete. The index field is the only state the iterator keeps, while the
 * certificate list belongs to the chain and grows during iteration.
 */
package com.valtarex.pki.x509.chains;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the chain, appending issuing certificates until no further issuer can be found.
 */
class ChainIterator implements Iterator {
    final ArrayCertificateChain chain;

    private ChainIterator(ArrayCertificateChain chain) {
        this.chain = chain;
        index = 0;
    }

    @Override
    public boolean hasNext() {
        // For the loop to end, each pass must find the list longer than index or find the chain
        // marked complete, so appendIssuerOf has to add a certificate or mark completion.
        while (true) {
            if (index < ArrayCertificateChain.getCertificates(chain).size()) return true;
            try {
                if (!ArrayCertificateChain.isComplete(chain)) {
                    ArrayCertificateChain.appendIssuerOf(chain);
                }
            } catch (NoSuchElementException e) {
                throw e;
            }
            // Checked again after appending, because appending may complete the chain without
            // adding a certificate.
            if (ArrayCertificateChain.isComplete(chain)) return false;
        }
    }

    @Override
    public Object next() {
        try {
            if (!hasNext()) throw new NoSuchElementException(strings[1]);
        } catch (NoSuchElementException e) {
            throw e;
        }
        // The index advances only after the fetch; the hasNext call above guarantees it is in
        // range.
        return ArrayCertificateChain.getCertificates(chain).get(index++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(strings[0]);
    }

    private int index;

    /**
     * The marker argument is not used; it only selects this overload.
     */
    ChainIterator(ArrayCertificateChain arrayCertificateChain, ChainMarker chainMarker) {
        this(arrayCertificateChain);
    }


    /*
    ** STRING LITERALS
    */
    private static final String[] strings = new String[]{
            unmask(toMaskedChars("")),
            unmask(toMaskedChars(""))
    };

    private static char[] toMaskedChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3f;
        }
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5, and the resulting string
     * is interned.
     */
    private static String unmask(char[] chars) {
        for (int i = 0, len; i < (len = chars.length); i++) {
            chars[i] ^= (i % 5) == 0 ? 0x3d :
                    ((i % 5) == 1 ? 0x5f :
                            ((i % 5) == 2 ? 0x08 :
                                    ((i % 5) == 3 ? 0x4c :
                                            0x3f)));
        }
        return new String(chars).intern();
    }

    /*
    ** END STRING LITERALS
    */
}
