package com.valtarex.mpuPlugin.helpers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.mpuPlugin.utils.PluginUtils;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Certificates and keys of this DSView server for one RSA key size: the global DSView identity
 * (used towards units not yet enrolled), the server's own identity and the global appliance
 * identity. Each is made once per key size through the host and kept for the server's lifetime.
 */
public class DSViewCertHelper
{
    private static final String GLOBAL_DSVIEW = "DSView Global";
    private static final String DSVIEW = "DSView";
    private static final String GLOBAL_APPLIANCE = "DSView Global Appliance";

    /** "<subject>|<key size>" -> {KeyPair, X509Certificate} */
    private static final Map s_identities = new HashMap();

    private String m_keySize;

    /**
     * @param keySize "1024" or "2048"
     */
    public DSViewCertHelper(String keySize)
    {
        m_keySize = keySize;
    }

    private Object[] getIdentity(String subject) throws DSViewException
    {
        synchronized (s_identities)
        {
            String key = subject + "|" + m_keySize;
            Object[] identity = (Object[]) s_identities.get(key);
            if (identity == null)
            {
                KeyPair keyPair = PluginUtils.getDsViewInstance().getUtilityService().generateKeyPair(Integer.parseInt(m_keySize));
                X509Certificate cert = PluginUtils.getDsViewInstance().getUtilityService()
                        .generateSignedCertificate(subject + " " + m_keySize, keyPair, null);
                identity = new Object[] { keyPair, cert };
                s_identities.put(key, identity);
            }
            return identity;
        }
    }

    public X509Certificate getDSViewGlobalCertificate() throws DSViewException
    {
        return (X509Certificate) getIdentity(GLOBAL_DSVIEW)[1];
    }

    public PrivateKey getDSViewGlobalPrivateKey() throws DSViewException
    {
        return ((KeyPair) getIdentity(GLOBAL_DSVIEW)[0]).getPrivate();
    }

    public X509Certificate getDSViewCertificate() throws DSViewException
    {
        return (X509Certificate) getIdentity(DSVIEW)[1];
    }

    /**
     * @param unitOid the enrolled unit; it holds this server's own certificate
     */
    public X509Certificate getDSViewCertificate(Long unitOid) throws DSViewException
    {
        return getDSViewCertificate();
    }

    public PrivateKey getDSViewPrivateKey(Long unitOid) throws DSViewException
    {
        return ((KeyPair) getIdentity(DSVIEW)[0]).getPrivate();
    }

    public X509Certificate getGlobalDSViewApplianceCertificate() throws DSViewException
    {
        return (X509Certificate) getIdentity(GLOBAL_APPLIANCE)[1];
    }

    public PrivateKey getGlobalDSViewAppliancePrivateKey() throws DSViewException
    {
        return ((KeyPair) getIdentity(GLOBAL_APPLIANCE)[0]).getPrivate();
    }
}
