package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitStatus;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.Map;

/**
 * Feature "Status": the status of a unit and of its connections.
 */
public interface StatusFeatureInterface extends FeatureInterface
{
    public UnitStatus getStatusInformation( Unit unit, Map ripInfo ) throws NmmOperationException;
}
