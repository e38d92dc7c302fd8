package com.valtarex.mpuPlugin.nmms.interfaces;

import java.util.Properties;

/**
 * Feature "Enrollment": the enrolment operations listed for the NMM.
 */
public interface EnrollmentFeatureInterface extends FeatureInterface
{
    /**
     * @param szOperation (part of) the operation's class name.
     */
    public EnrollmentOperationInterface getOperation( String szOperation );

    public Properties getOperationProperties( String szOperation );
}
