package com.valtarex.mpuPlugin.nmms.interfaces;

/**
 * Feature "Certificate": looked up by name only.
 */
public interface CertificateFeatureInterface extends FeatureInterface
{
}
