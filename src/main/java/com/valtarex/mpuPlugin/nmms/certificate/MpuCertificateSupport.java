package com.valtarex.mpuPlugin.nmms.certificate;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.CertificateFeatureInterface;
import com.valtarex.mpuPlugin.services.Nmm;

import org.w3c.dom.Element;

/**
 * Certificate feature of the appliance. Its presence is what CertificateOperation requires; the
 * certificates themselves are set by the enrollment helper over ADSAP2.
 */
public class MpuCertificateSupport implements CertificateFeatureInterface
{
    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        Trace.logInfo("MpuCertificateSupport", "init()");
    }
}
