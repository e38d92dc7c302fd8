/*
 * Runs a set of validators over a chain in three phases and gathers every message they return into
 * one list. First each factory creates a validator and its startValidation result for the target
 * is added. Then each adjacent pair from iterator() goes to validateLink as subject and issuer.
 * Finally the last certificate is linked to itself or to null, and completeValidation is called.
 * For a chain A, B, C the links are (A,B), (B,C), then (C,C) or (C,null). The shared static halted
 * flag cuts each phase short after its first validator or link.
 */
package com.valtarex.pki.x509.chains;

import com.valtarex.pki.x509.CertHelper;
import com.valtarex.pki.x509.validation.ValidationError;
import com.valtarex.pki.x509.validation.Validator;
import com.valtarex.pki.x509.validation.ValidatorFactory;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Represents a chain of X509Certificates.
 */
public abstract class CertificateChain {

    /**
     * @return An Iterator which returns X509Certificates in order.
     */
    public abstract Iterator iterator();

    public Collection validate(String target, Collection validatorFactories) {

        // The flag is read once, so setting it while this call runs has no effect on this call.
        boolean halted = CertificateChain.halted;

        Collection messages = new ArrayList();

        // One validator per factory, in the collection's iteration order, reused across all three
        // phases.
        Validator[] validators = new Validator[validatorFactories.size()];

        {
            int i = 0;
            for (Iterator it = validatorFactories.iterator(); it.hasNext(); i++) {
                validators[i] = ((ValidatorFactory) it.next()).createValidator();

                messages.addAll(validators[i].startValidation(target));
                if (halted) {
                    ValidationError.verbose += 1;
                    break;
                }
            }
        }

        Iterator it = iterator();
        // An empty chain skips link checks and completeValidation, so only the startValidation
        // messages are returned.
        if (it.hasNext()) {
            X509Certificate certificate1 = (X509Certificate) it.next();
            while (it.hasNext()) {
                X509Certificate certificate2 = (X509Certificate) it.next();
                for (int i = 0; i < validators.length; i++) {
                    messages.addAll(validators[i].validateLink(certificate1, certificate2));
                    if (halted) {
                        break;
                    }
                }
                // Slide the window so that this link's issuer becomes the subject of the next
                // link.
                certificate1 = certificate2;
                if (halted) {
                    break;
                }
            }
            // The last certificate is linked to itself only when it is self-issued.
            for (int i = 0; i < validators.length; i++) {
                X509Certificate issuer;
                if (CertHelper.isIssuer(certificate1, certificate1)) {
                    issuer = certificate1;
                    // When halted is set, a self-issued last certificate is still passed, but with
                    // a null issuer.
                    if (halted) {
                        issuer = null;
                    }
                } else {
                    issuer = null;
                }
                messages.addAll(validators[i].validateLink(certificate1, issuer));
                messages.addAll(validators[i].completeValidation());
                if (halted) {
                    break;
                }
            }
        }

        return messages;
    }

    public static boolean halted = false;
    public static int chainCounter = 0;
}
