/*
 * Declares the Session feature. getSessionInformation takes a unit and a target and returns their
 * sessions as a UnitSessionStatus, and disconnectSession takes the same pair plus a map describing
 * the session.
 */
package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitSessionStatus;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.Map;

/**
 * Feature "Session": the active sessions of a unit.
 */
public interface SessionFeatureInterface extends FeatureInterface
{
    public UnitSessionStatus getSessionInformation( Unit unit, Unit target ) throws NmmOperationException;

    public void disconnectSession( Unit unit, Unit target, Map sessionMap ) throws NmmOperationException;
}
