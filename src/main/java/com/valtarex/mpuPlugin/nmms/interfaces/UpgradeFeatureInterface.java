package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.User;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.io.InputStream;
import java.util.Map;

/**
 * Feature "Upgrade": firmware upgrade of a unit.
 */
public interface UpgradeFeatureInterface extends FeatureInterface
{
    /**
     * @return results; "AvctReboot" (Boolean) tells whether the unit must reboot.
     */
    public Map upgrade( Unit unit, User user, InputStream is ) throws NmmOperationException;
}
