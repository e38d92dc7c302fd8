package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.Properties;

/**
 * One enrolment step, configured by the properties of its <operation> element.
 */
public interface EnrollmentOperationInterface
{
    public void enroll( Unit unit, boolean bSecure, Properties properties ) throws NmmOperationException;
}
