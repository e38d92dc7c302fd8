package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.discover.DiscoveredUnit;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.List;
import java.util.Map;

/**
 * Feature "InitialIpConfig": finds unconfigured appliances and gives them their first address.
 */
public interface InitialIpConfigFeatureInterface extends FeatureInterface
{
    public List<DiscoveredUnit> discover( Map map ) throws NmmOperationException;

    public void setIpConfiguration( Map map ) throws NmmOperationException;
}
