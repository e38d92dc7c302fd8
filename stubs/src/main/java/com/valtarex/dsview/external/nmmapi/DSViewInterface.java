/* Stand-in for the host's API (not shipped with this project): the host as a plug-in sees it. */
package com.valtarex.dsview.external.nmmapi;

public interface DSViewInterface
{
    UtilityService getUtilityService() throws DSViewException;

    RepositoryService getRepositoryService() throws DSViewException;

    SystemInfo getSystemInfo();

    /** Delivers to the listener every trap from a unit whose AvctType is unitType. */
    void addTrapListener(String unitType, DSViewListener listener) throws DSViewException;

    void removeTrapListener(DSViewListener listener);
}
