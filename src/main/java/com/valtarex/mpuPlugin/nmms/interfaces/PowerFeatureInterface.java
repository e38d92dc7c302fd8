/*
 * Declares the Power feature. Every call takes the ConnectionPath that leads to the socket.
 * getPowerState returns the state as an int, and the other five return nothing and report failure
 * through NmmOperationException.
 */
package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.services.NmmOperationException;

/**
 * Feature "Power": power control of the socket at the end of a connection path.
 */
public interface PowerFeatureInterface extends FeatureInterface
{
    public int getPowerState( ConnectionPath connectionPath ) throws NmmOperationException;

    public void powerOn( ConnectionPath connectionPath ) throws NmmOperationException;

    public void powerOff( ConnectionPath connectionPath ) throws NmmOperationException;

    public void powerCycle( ConnectionPath connectionPath ) throws NmmOperationException;

    public void powerLock( ConnectionPath connectionPath ) throws NmmOperationException;

    public void powerUnlock( ConnectionPath connectionPath ) throws NmmOperationException;
}
