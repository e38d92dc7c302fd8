package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.io.InputStream;

/**
 * Feature "ConfigFile": backup and restore of a unit's files (kind 1 = configuration,
 * 2 = user database).
 */
public interface ConfigFileFeatureInterface extends FeatureInterface
{
    public byte[] retrieveFile( Unit unit, int nFileKind ) throws NmmOperationException;

    /**
     * @return whether the unit must reboot.
     */
    public boolean restoreFile( Unit unit, InputStream is, int nFileKind ) throws NmmOperationException;
}
