/*
 * Generates a three-level elliptic-curve chain once (a self-signed root, an intermediate signed by
 * the root, and a leaf signed by the intermediate that names one host), then builds chains with
 * the library's chain factory and validates them. Each test makes a variant of one certificate
 * that differs in a single property, such as validity window, key, CA flag or revocation, and
 * compares only the simple class names of the returned errors. The static serial counter, shared
 * by every call to cert, gives each generated certificate its own serial number, and one test sets
 * the global ValidationError.verbose flag and restores it.
 */
package com.valtarex.pki.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valtarex.pki.x509.chains.SimpleCertificateChainFactory;
import com.valtarex.pki.x509.chains.locators.CachingCertIssuerLocator;
import com.valtarex.pki.x509.chains.locators.CertIssuerLocator;
import com.valtarex.pki.x509.chains.locators.ChainedCertIssuerLocator;
import com.valtarex.pki.x509.validation.CRLValidatorFactory;
import com.valtarex.pki.x509.validation.ExpirationValidatorFactory;
import com.valtarex.pki.x509.validation.HostnameValidatorFactory;
import com.valtarex.pki.x509.validation.PartialValidatorFactory;
import com.valtarex.pki.x509.validation.SignatureValidatorFactory;
import com.valtarex.pki.x509.validation.TrustValidatorFactory;
import com.valtarex.pki.x509.validation.UsageValidatorFactory;
import com.valtarex.pki.x509.validation.ValidationError;
import com.valtarex.pki.x509.validation.ValidatorFactory;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chains built from generated certificates, validated by the library's validator factories. */
class CertificateChainTest {
    /**
     * Milliseconds in a day; cert adds its offsets to the current time, so -DAY to DAY gives a
     * two-day window centred on now.
     */
    static final long DAY = 86400000L;
    /**
     * Sentinels for cert's pathLength: NOT_CA adds no basic constraints at all, ANY_LENGTH marks a
     * CA with no path length, and a value of zero or more marks a CA limited to that length.
     */
    static final int NOT_CA = -1, ANY_LENGTH = -2;
    static final String ROOT = "CN=Root,O=Test", INTER = "CN=Inter,O=Test", LEAF = "CN=Leaf,O=Test", HOST = "host.example.test";
    /**
     * Never reset between tests, so certificates made in later tests keep getting new serials.
     */
    static long serial = 1;
    static KeyPair rootKeys, interKeys, leafKeys;
    static X509Certificate root, inter, leaf;

    /**
     * Runs once before all tests, which share these keys and certificates.
     */
    @BeforeAll
    static void makeChain() throws Exception {
        rootKeys = keys();
        interKeys = keys();
        leafKeys = keys();
        // Subject and issuer are both ROOT and the root signs with its own private key, which
        // makes it self-signed.
        root = cert(ROOT, rootKeys.getPublic(), ROOT, rootKeys.getPrivate(), -DAY, DAY, ANY_LENGTH, null);
        inter = cert(INTER, interKeys.getPublic(), ROOT, rootKeys.getPrivate(), -DAY, DAY, ANY_LENGTH, null);
        // Issuer name INTER and the intermediate's private key tie the leaf to inter by both name
        // and signature.
        leaf = cert(LEAF, leafKeys.getPublic(), INTER, interKeys.getPrivate(), -DAY, DAY, NOT_CA, HOST);
    }

    static KeyPair keys() throws Exception {
        // 256-bit EC keys, matching the SHA256withECDSA signer used in cert and for the CRL.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, long from, long to,
            int pathLength, String dnsName) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
                new Date(now + from), new Date(now + to), new X500Name(subject), key);
        // Basic constraints are added as a critical extension, and only for CAs.
        if (pathLength != NOT_CA) {
            builder.addExtension(Extension.basicConstraints, true,
                    pathLength == ANY_LENGTH ? new BasicConstraints(true) : new BasicConstraints(pathLength));
        }
        if (dnsName != null) {
            // The name is split on commas, each part becoming a dNSName entry in the same order;
            // "other.example.test,host.example.test" yields two entries with the host second.
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(Arrays.stream(dnsName.split(",")).map(n -> new GeneralName(GeneralName.dNSName, n))
                            .toArray(GeneralName[]::new)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    /** Validates the chain and returns the kinds of the errors found. */
    static List<String> errors(String host, ValidatorFactory factory, X509Certificate... chain) {
        // Validates with one factory only, and keeps the chain in the order given, leaf first in
        // these tests.
        return kinds(new SimpleCertificateChainFactory().createCertificateChain(chain)
                .validate(host, Collections.singletonList(factory)));
    }

    /**
     * Only class names are kept, so assertions check the kind and count of errors but not their
     * messages.
     */
    static List<String> kinds(Iterable<?> errors) {
        List<String> kinds = new ArrayList<>();
        for (Object error : errors) {
            kinds.add(error.getClass().getSimpleName());
        }
        return kinds;
    }

    @Test
    void goodChainBuiltFromCertificatesPassesEveryValidator() {
        // The input is scrambled (root, leaf, inter), and the result is expected ordered from leaf
        // to root.
        X509Certificate[] ordered = CertHelper.findSubjectChain(new X509Certificate[] {root, leaf, inter});
        assertArrayEquals(new X509Certificate[] {leaf, inter, root}, ordered);
        // The 3 matches this chain's length; the same root with 2 gives an IntegerValueError in
        // chainNotEndingAtATrustedRootFails.
        List<ValidatorFactory> all = Arrays.asList(new TrustValidatorFactory(Collections.singleton(root), 3),
                new ExpirationValidatorFactory(), new HostnameValidatorFactory(true), new SignatureValidatorFactory(),
                new UsageValidatorFactory(), new PartialValidatorFactory());
        assertEquals(List.of(), kinds(new SimpleCertificateChainFactory().createCertificateChain(ordered).validate(HOST, all)));

        // a chain holding only the leaf is completed through the issuer locator
        List<X509Certificate> pool = Arrays.asList(root, inter);
        // The locator scans the pool for a certificate that CertHelper.isIssuer accepts as the
        // issuer of c and returns null when none does, so a leaf-only input is completed to the
        // full chain.
        SimpleCertificateChainFactory located = new SimpleCertificateChainFactory(c -> {
            for (X509Certificate candidate : pool) {
                if (CertHelper.isIssuer(c, candidate)) return candidate;
            }
            return null;
        });
        assertEquals(List.of(), kinds(located.createCertificateChain(new X509Certificate[] {leaf}).validate(HOST, all)));
    }

    @Test
    void certificateOutsideItsValidityPeriodFails() throws Exception {
        // Same subject, key and issuer as leaf; only the window moves, ending yesterday here and
        // starting tomorrow in notYetValid.
        X509Certificate expired = cert(LEAF, leafKeys.getPublic(), INTER, interKeys.getPrivate(), -3 * DAY, -DAY, NOT_CA, HOST);
        X509Certificate notYetValid = cert(LEAF, leafKeys.getPublic(), INTER, interKeys.getPrivate(), DAY, 3 * DAY, NOT_CA, HOST);
        ValidatorFactory expiration = new ExpirationValidatorFactory();
        assertEquals(List.of("CertificateSubjectError"), errors(HOST, expiration, expired, inter, root));
        // A certificate not yet valid is reported as a warning, while an expired one is an error.
        assertEquals(List.of("CertificateSubjectWarning"), errors(HOST, expiration, notYetValid, inter, root));
    }

    @Test
    void hostnameNotNamedByTheLeafFails() {
        // The leaf names only HOST, so any other host name fails.
        assertEquals(List.of("NamedCertificateError"), errors("other.example.test", new HostnameValidatorFactory(true), leaf, inter, root));
    }

    @Test
    void certificateNotSignedByTheNextOneFails() throws Exception {
        KeyPair otherKeys = keys();
        // The name matches root, so the chain still links by name, but inter's signature does not
        // verify against this other key.
        X509Certificate sameNameOtherKey = cert(ROOT, otherKeys.getPublic(), ROOT, otherKeys.getPrivate(), -DAY, DAY, ANY_LENGTH, null);
        assertEquals(List.of("CertificatePairError"), errors(HOST, new SignatureValidatorFactory(), leaf, inter, sameNameOtherKey));
    }

    @Test
    void issuerThatMayNotIssueFails() throws Exception {
        // The intermediate's key and names with no basic constraints, so it is not a CA.
        X509Certificate notCa = cert(INTER, interKeys.getPublic(), ROOT, rootKeys.getPrivate(), -DAY, DAY, NOT_CA, null);
        assertEquals(List.of("CertificateDnError"), errors(HOST, new UsageValidatorFactory(), leaf, notCa, root));

        // an intermediate with path length 0 must not issue a further CA
        X509Certificate lastCa = cert(INTER, interKeys.getPublic(), ROOT, rootKeys.getPrivate(), -DAY, DAY, 0, null);
        // subCa holds the leaf's public key, so subLeaf is signed with the leaf's private key; the
        // extra CA under lastCa breaks lastCa's path length of 0.
        X509Certificate subCa = cert("CN=Sub,O=Test", leafKeys.getPublic(), INTER, interKeys.getPrivate(), -DAY, DAY, ANY_LENGTH, null);
        X509Certificate subLeaf = cert(LEAF, leafKeys.getPublic(), "CN=Sub,O=Test", leafKeys.getPrivate(), -DAY, DAY, NOT_CA, HOST);
        assertEquals(List.of("CertificateIndexError"), errors(HOST, new UsageValidatorFactory(), subLeaf, subCa, lastCa, root));
    }

    @Test
    void chainNotEndingAtATrustedRootFails() {
        // Only inter is trusted, and the chain ends at leaf.
        assertEquals(List.of("PlainValidationError"), errors(HOST, new TrustValidatorFactory(Collections.singleton(inter)), leaf));
        // The limit 2 is below the chain's three certificates.
        assertEquals(List.of("IntegerValueError"), errors(HOST, new TrustValidatorFactory(Collections.singleton(root), 2), leaf, inter, root));
        // The chain stops at inter without reaching a self-signed root.
        assertEquals(List.of("GenericValidationError"), errors(HOST, new PartialValidatorFactory(), leaf, inter));
    }

    @Test
    void revokedOrUncheckableCertificateFails() throws Exception {
        long now = System.currentTimeMillis();
        // The CRL names INTER as issuer and was issued yesterday; it is signed with the
        // intermediate's key below so it verifies against inter.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(INTER), new Date(now - DAY));
        builder.setNextUpdate(new Date(now + DAY));
        // Lists the leaf's serial, revoked yesterday, with reason code 0.
        builder.addCRLEntry(leaf.getSerialNumber(), new Date(now - DAY), 0);
        X509CRL crl = new JcaX509CRLConverter().getCRL(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(interKeys.getPrivate())));

        // The CRL source answers only for the leaf and returns null for every other certificate.
        assertEquals(List.of("RevokedCertificateError"),
                errors(HOST, new CRLValidatorFactory((c, issuer) -> c.equals(leaf) ? crl : null, true), leaf, inter, root));
        // A source that throws IOException is reported as an error kind rather than escaping from
        // validate.
        assertEquals(List.of("CrlUnavailableError"), errors(HOST, new CRLValidatorFactory((c, issuer) -> {
            throw new IOException("no CRL");
        }, true), leaf));
    }

    @Test
    void escapedBackslashInANameIsKept() {
        // The Java literal is the DN text CN=a\\b, whose escaped backslash should leave the value
        // a\b.
        assertEquals("a\\b", ((RDN) RDN.parseDN("CN=a\\\\b").get(0)).getValue());
    }

    @Test
    void verboseValidationStillChecksEveryCertificateAndName() throws Exception {
        // Reuses the root's key and name, so only the expired window differs from root.
        X509Certificate expiredRoot = cert(ROOT, rootKeys.getPublic(), ROOT, rootKeys.getPrivate(), -3 * DAY, -DAY, ANY_LENGTH, null);
        X509Certificate twoNames = cert(LEAF, leafKeys.getPublic(), INTER, interKeys.getPrivate(), -DAY, DAY, NOT_CA,
                "other.example.test," + HOST);
        List<ValidatorFactory> both = Arrays.asList(new ExpirationValidatorFactory(), new HostnameValidatorFactory(true));
        // A global flag; the finally block puts it back to 0 so other tests run with the default.
        ValidationError.verbose = 1;
        try {
            // a set with no chain end, then a good set
            assertNull(CertHelper.findSubjectChain(new X509Certificate[0]));
            assertArrayEquals(new X509Certificate[] {leaf, inter, root}, CertHelper.findSubjectChain(new X509Certificate[] {root, leaf, inter}));
            // the expired root at the end is found, and the host named second is matched
            assertEquals(List.of("CertificateSubjectError"), kinds(new SimpleCertificateChainFactory()
                    .createCertificateChain(new X509Certificate[] {twoNames, inter, expiredRoot}).validate(HOST, both)));
            // after a caching locator is made, a chained locator still asks past its first locator
            new CachingCertIssuerLocator(c -> null);
            assertEquals(inter, new ChainedCertIssuerLocator(new CertIssuerLocator[] {c -> null, c -> inter}).findIssuer(leaf));
        } finally {
            ValidationError.verbose = 0;
        }
    }
}
