package com.valtarex.mpuPlugin.nmms.upgrade;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.configfile.MpuConfigFileSupport;
import com.valtarex.mpuPlugin.nmms.interfaces.UpgradeFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.User;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Firmware upgrade of the appliance: the image is written to the appliance's firmware variable.
 */
public class MpuUpgradeSupport implements UpgradeFeatureInterface
{
    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        Trace.logInfo("MpuUpgradeSupport", "init()");
    }

    /**
     * Returns "AvctReboot": whether the appliance requires a reboot after taking the image.
     */
    @Override
    public Map upgrade(Unit unit, User user, InputStream is) throws NmmOperationException
    {
        Map results = new HashMap();
        results.put("AvctReboot", Boolean.valueOf(MpuConfigFileSupport.writeFile(unit, "mpFirmwareImage", is)));
        return results;
    }
}
