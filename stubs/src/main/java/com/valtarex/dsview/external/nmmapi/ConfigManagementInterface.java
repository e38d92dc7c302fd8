/* Stand-in for the host's API (not shipped with this project): discovery and configuration of managed units. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface ConfigManagementInterface
{
    List discovery(Map entityMap, Map configMap) throws DSViewException;

    List configuredDiscovery(Map entityMap, Map configMap) throws DSViewException;

    List discoveryByRange(Map entityMap, Map discoveryInfoMap) throws DSViewException;

    Map getIndicators(Map controllerMap) throws DSViewException;

    Map pushNames(Map controllerMap, Map configMap) throws DSViewException;

    Map enroll(Map controllerMap, Map configMap) throws DSViewException;

    void deenroll(Map controllerMap) throws DSViewException;

    Map pullFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;

    Map pushFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;

    void migrate(Map unit, Map properties) throws DSViewException;

    Map getData(Map unit, Map target, Map options) throws DSViewException;

    Map getData(Map unit, Map target, List options) throws DSViewException;

    Map getExtendedData(Map controllerMap, Map portMap, Map targetMap) throws DSViewException;
}
