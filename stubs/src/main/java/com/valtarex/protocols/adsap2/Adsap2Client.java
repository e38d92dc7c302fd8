/* Stand-in for the maker's ADSAP2 library (not shipped with this project): certificate enrolment and session
 * pre-authorisation with the simulated appliance. Status codes: 0 ok, 260 TrustAll mode, 261 refused. */
package com.valtarex.protocols.adsap2;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.sim.SimulatedAppliance;

public class Adsap2Client
{
    private static final String EXT = "1.3.6.1.4.1.10418.6.1.";

    final Adsap2Key m_key;
    private final SimulatedAppliance m_appliance;

    Adsap2Client(Adsap2Key key, SimulatedAppliance appliance)
    {
        m_key = key;
        m_appliance = appliance;
    }

    boolean opensWith(Adsap2Key key)
    {
        return m_key.m_ipAddress.equals(key.m_ipAddress) && same(m_key.m_dsviewCert, key.m_dsviewCert)
                && same(m_key.m_applianceCert, key.m_applianceCert);
    }

    private static boolean same(X509Certificate a, X509Certificate b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public Adsap2StatusReply setCertificates(X509Certificate dsviewCert, X509Certificate applianceCert, PrivateKey appliancePrivKey)
            throws IOException, ExceptionRequestFailed
    {
        return new Adsap2StatusReply(m_appliance.setCertificates(dsviewCert, applianceCert));
    }

    public Adsap2StatusReply clearCertificates() throws IOException, ExceptionRequestFailed
    {
        m_appliance.clearCertificates();
        return new Adsap2StatusReply(0);
    }

    /** Accepted when the unit trusts all, or this connection's DSView certificate is the enrolled one; the session
     *  certificate must be valid and self-signed. User, preemption and mode come from the session certificate. */
    public Adsap2PreauthorizeReply preAuthorize(X509Certificate sessionCert) throws IOException, ExceptionRequestFailed
    {
        String user = sessionCert.getSubjectX500Principal().getName().replaceFirst("^CN=", "").replaceAll("\\\\(.)", "$1");
        String mode = extension(sessionCert, "3");
        int state = mode.contains("EXCLUSIVE") ? 3 : 0;
        int preemption;
        try
        {
            preemption = Integer.parseInt(extension(sessionCert, "2"));
        }
        catch (NumberFormatException e)
        {
            preemption = 1;
        }
        boolean trusted = m_appliance.isTrustAll() || same(m_appliance.getDSViewCertificate(), m_key.m_dsviewCert)
                && m_key.m_dsviewCert != null;
        try
        {
            sessionCert.checkValidity();
            sessionCert.verify(sessionCert.getPublicKey());
        }
        catch (Exception e)
        {
            trusted = false;
        }
        return new Adsap2PreauthorizeReply(trusted ? 0 : 261, preemption, user, state);
    }

    private static String extension(X509Certificate cert, String arc)
    {
        byte[] value = cert.getExtensionValue(EXT + arc);
        try
        {
            return value == null ? "" : ((ASN1String) JcaX509ExtensionUtils.parseExtensionValue(value)).getString();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
