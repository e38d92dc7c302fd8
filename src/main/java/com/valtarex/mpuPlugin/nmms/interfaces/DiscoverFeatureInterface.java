/*
 * Declares the Discover feature. A single unit is discovered either from an existing Unit or from
 * entity and info maps, while discoverByRange takes the same two maps and returns a list of
 * DiscoveredUnit results.
 */
package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.discover.DiscoveredUnit;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.List;
import java.util.Map;

/**
 * Feature "Discover": reads a unit and what hangs off it.
 */
public interface DiscoverFeatureInterface extends FeatureInterface
{
    public DiscoveredUnit discover( Map entityMap, Map info ) throws NmmOperationException;

    public DiscoveredUnit discover( Unit unit ) throws NmmOperationException;

    public List<DiscoveredUnit> discoverByRange( Map entityMap, Map info ) throws NmmOperationException;
}
