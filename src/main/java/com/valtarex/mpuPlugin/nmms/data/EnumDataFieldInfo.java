package com.valtarex.mpuPlugin.nmms.data;

import com.valtarex.mpuPlugin.nmms.model.DataFieldInfo;

import java.util.Set;

/**
 * Data field with enumerated values; the values are the symbols (e.g. "enabled", "disabled").
 */
public class EnumDataFieldInfo extends DataFieldInfo
{
    private Set m_values;

    public EnumDataFieldInfo( String szName, boolean bWriteable, Set values )
    {
        super( szName, bWriteable );
        m_values = values;
    }

    public Set getValues()
    {
        return m_values;
    }
}
