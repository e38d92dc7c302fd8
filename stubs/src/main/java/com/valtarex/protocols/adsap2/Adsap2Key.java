/* Stand-in for the maker's ADSAP2 library (not shipped with this project): what an ADSAP2 connection is opened with. */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class Adsap2Key
{
    final String m_ipAddress;
    final X509Certificate m_dsviewCert;
    final X509Certificate m_applianceCert;

    public Adsap2Key(String ipAddress, PrivateKey dsviewPrivKey, X509Certificate dsviewCert, X509Certificate applianceCert)
    {
        m_ipAddress = ipAddress;
        m_dsviewCert = dsviewCert;
        m_applianceCert = applianceCert;
    }
}
