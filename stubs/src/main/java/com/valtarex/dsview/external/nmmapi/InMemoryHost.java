/* Stand-in for the host's API (not shipped with this project): a plain host held in memory; building one makes it the host NmmAddonContextFactory returns. */
package com.valtarex.dsview.external.nmmapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InMemoryHost implements DSViewInterface
{
    private final UtilityService m_utilityService = new UtilityService();
    private final RepositoryService m_repositoryService = new RepositoryService();
    /** Pairs {unit type, listener}. */
    private final List m_trapListeners = new ArrayList();

    public InMemoryHost()
    {
        NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().m_dsview = this;
    }

    public UtilityService getUtilityService()
    {
        return m_utilityService;
    }

    public RepositoryService getRepositoryService()
    {
        return m_repositoryService;
    }

    public SystemInfo getSystemInfo()
    {
        return new SystemInfo();
    }

    public synchronized void addTrapListener(String unitType, DSViewListener listener) throws DSViewException
    {
        if (unitType == null || listener == null)
        {
            throw new DSViewException("a trap listener needs a unit type and a listener");
        }
        m_trapListeners.add(new Object[] {unitType, listener});
    }

    public synchronized void removeTrapListener(DSViewListener listener)
    {
        for (Iterator it = m_trapListeners.iterator(); it.hasNext();)
        {
            if (((Object[]) it.next())[1] == listener)
            {
                it.remove();
            }
        }
    }

    /**
     * Hands a received trap to the listeners registered for the AvctType of its AvctUnit.
     * @param notificationMap AvctUnit (Map), AvctSpecificId, AvctGenericId (Integer), AvctEnterpriseId
     *        (String), AvctSnmpVarBindings (Map), AvctTimeStamp (Long)
     * @return how many listeners got it
     */
    public int deliverTrap(Map notificationMap)
    {
        Object unitType = ((Map) notificationMap.get("AvctUnit")).get("AvctType");
        List listeners = new ArrayList();
        synchronized (this)
        {
            for (Iterator it = m_trapListeners.iterator(); it.hasNext();)
            {
                Object[] entry = (Object[]) it.next();
                if (entry[0].equals(unitType))
                {
                    listeners.add(entry[1]);
                }
            }
        }
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            ((DSViewListener) it.next()).notification(notificationMap);
        }
        return listeners.size();
    }
}
