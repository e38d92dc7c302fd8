/*
 * Declares the Control feature's two calls: a caller can ask whether a named operation is
 * supported for a unit, and can perform it with a parameter map.
 */
package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.Map;

/**
 * Feature "Control": unit operations such as "Reboot" or "DeleteOfflineRips".
 */
public interface ControlFeatureInterface extends FeatureInterface
{
    public boolean isOperationSupported( String szOperation, Unit unit );

    public void performOperation( Unit unit, String szOperation, Map params ) throws NmmOperationException;
}
