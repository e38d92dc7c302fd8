package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.mpuPlugin.nmms.model.DataFieldInfo;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.Map;
import java.util.Set;

/**
 * Feature "Data": the unit's data read by name ("x", "x[i]", "x[]", "x[d][]"), each name
 * resolved to its MIB object.
 */
public interface DataFeatureInterface extends FeatureInterface
{
    /**
     * @return the values keyed by the requested names; a column name gives a Map row key -> value.
     */
    public Map get( Unit unit, Set names ) throws NmmOperationException;

    /**
     * @return the MIB name with the same indexes, e.g. "spcStatus[5]" -> "mpPduDeviceTableStatus[5]";
     *  an unknown name is returned as is.
     */
    public String getMibName( String szDataName );

    /**
     * @return the field's description, or null when the name is unknown.
     */
    public DataFieldInfo getDataFieldInfo( String szDataName );
}
