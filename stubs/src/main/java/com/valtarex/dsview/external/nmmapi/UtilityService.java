/* Stand-in for the host's API (not shipped with this project): labels from the plug-in's labels file, key pairs and certificates. */
package com.valtarex.dsview.external.nmmapi;

import com.valtarex.lib.security.PKIHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class UtilityService
{
    private static final String LABELS = "com.valtarex.mpuPlugin.properties.labels";
    private static final String HOST_DN = "CN=In-memory host";

    private ResourceBundle m_labels;
    private KeyPair m_hostKeys;

    /**
     * @throws java.util.MissingResourceException for a key the labels file lacks
     */
    public synchronized String getResource(String key)
    {
        if (m_labels == null)
        {
            m_labels = ResourceBundle.getBundle(LABELS, Locale.ROOT, Thread.currentThread().getContextClassLoader());
        }
        return m_labels.getString(key);
    }

    public KeyPair generateKeyPair() throws DSViewException
    {
        return generateKeyPair(2048);
    }

    public KeyPair generateKeyPair(int keySize) throws DSViewException
    {
        try
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(keySize);
            return kpg.generateKeyPair();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new DSViewException(e);
        }
    }

    /**
     * Certificate "CN=subjectName" for the key pair, signed by the host's own key.
     * @param extensions OID text -> value, or null
     */
    public synchronized X509Certificate generateSignedCertificate(String subjectName, KeyPair kp, Map extensions)
            throws DSViewException
    {
        if (m_hostKeys == null)
        {
            m_hostKeys = generateKeyPair();
        }
        String subjectDn = "CN=" + subjectName.replaceAll("[ #\\\\+,\"<>;=]", "\\\\$0");
        return PKIHelper.generateSignedCertificate(subjectDn, kp.getPublic(), HOST_DN, m_hostKeys.getPrivate(),
                extensions, "SHA256WithRSA");
    }
}
