/*
 * Adapts PluginAsmpConnection to accept a Unit. openConnection passes the unit's entity map to the
 * inherited open, and isConnected reports whether an ASMP session is currently held.
 */
package com.valtarex.mpuPlugin.nmms.network;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.io.IOException;

/**
 * The ASMP connection the NMM features use, opened from a Unit.
 */
public class NmmAsmpConnection extends PluginAsmpConnection
{
    public void openConnection( Unit unit ) throws IOException, ExceptionRequestFailed, NmmOperationException
    {
        openConnection( unit.getEntityMap() );
    }

    public boolean isConnected()
    {
        return getAsmpSession() != null;
    }
}
