/* Stand-in for the host's API (not shipped with this project): status and sessions of managed units. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface FaultManagementInterface
{
    Map getStatusInformation(Map entityMap) throws DSViewException;

    Map getStatusInformation(Map entityMap, List connList) throws DSViewException;

    Map getSessionInformation(Map controllerMap, Map entityMap) throws DSViewException;

    void disconnectSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException;

    List getConfigurableTraps(Map map) throws DSViewException;

    void configureTraps(Map map, List list) throws DSViewException;
}
