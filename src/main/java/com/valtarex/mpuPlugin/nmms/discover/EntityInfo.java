package com.valtarex.mpuPlugin.nmms.discover;

/**
 * Holds the ID, name and type of one entity table row.
 */
class EntityInfo {
    private int m_nId;
    private String m_szName;
    private int m_nType;

    EntityInfo(int nId, int nLayeredOnId, String szName, int nType)
    {
        this.m_nId = nId;
        this.m_szName = szName;
        this.m_nType = nType;
    }

    int getId()
    {
        return this.m_nId;
    }

    String getName()
    {
        return this.m_szName;
    }

    int getType()
    {
        return this.m_nType;
    }
}
