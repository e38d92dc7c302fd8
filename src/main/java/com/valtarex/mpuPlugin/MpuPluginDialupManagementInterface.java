/*
 * Handles the host's dialup callbacks for the add-on. Each of the four methods only writes its
 * arguments to the trace log and changes no state. isNetworkUp always answers true.
 */
package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.lib.debug.Trace;

import java.util.List;
import java.util.Map;

public class MpuPluginDialupManagementInterface implements
        DialupManagementInterface
{

    /**
     * Reference to the owning add-on, set once by the constructor.
     */
    private MpuPlugAddOn m_MyFirstAddOn;

    public MpuPluginDialupManagementInterface(MpuPlugAddOn myFirstAddOn)
    {
        m_MyFirstAddOn = myFirstAddOn;
    }

    /* (non-Javadoc)
     * @see com.valtarex.dsview.external.nmmapi.DialupManagementInterface#disconnectModemSession(java.util.Map, java.util.Map, java.util.Map)
     */
    public void disconnectModemSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException
    {
        // The three maps are logged through string concatenation, so a null map appears as "null"
        // instead of throwing. Nothing else is done for the session.
        Trace.logInfo("mpuPluginDialupManagementInterface:disconnectModemSession", "called");
        Trace.logInfo("mpuPluginDialupManagementInterface:disconnectModemSession", "controllerMap = " + controllerMap);
        Trace.logInfo("mpuPluginDialupManagementInterface:disconnectModemSession", "targetMap = " + targetMap);
        Trace.logInfo("mpuPluginDialupManagementInterface:disconnectModemSession", "sessionMap = " + sessionMap);
    }

    /* (non-Javadoc)
     * @see com.valtarex.dsview.external.nmmapi.DialupManagementInterface#dialRequestComplete(java.util.Map, java.util.Map, java.util.Map)
     */
    public void dialRequestComplete(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException
    {
        // Like the disconnect callback, this one only traces the controller, target and session
        // maps it receives.
        Trace.logInfo("mpuPluginDialupManagementInterface:dialRequestComplete", "called");
        Trace.logInfo("mpuPluginDialupManagementInterface:dialRequestComplete", "controllerMap = " + controllerMap);
        Trace.logInfo("mpuPluginDialupManagementInterface:dialRequestComplete", "targetMap = " + targetMap);
        Trace.logInfo("mpuPluginDialupManagementInterface:dialRequestComplete", "sessionMap = " + sessionMap);       
    }

    /* (non-Javadoc)
     * @see com.valtarex.dsview.external.nmmapi.DialupManagementInterface#dialbackNumberChanged(java.util.Map, java.util.List)
     */
    public void dialbackNumberChanged(Map dialbackMap, List unitList) throws DSViewException
    {
        // The dialback map and the unit list are only logged. The unit list is not walked, and
        // nothing is stored for later calls.
        Trace.logInfo("mpuPluginDialupManagementInterface:dialbackNumberChanged", "called");
        Trace.logInfo("mpuPluginDialupManagementInterface:dialRequestComplete", "dialbackMap = " + dialbackMap);
        Trace.logInfo("mpuPluginDialupManagementInterface:dialRequestComplete", "unit list = " + unitList);
    }

    /* (non-Javadoc)
     * @see com.valtarex.dsview.external.nmmapi.DialupManagementInterface#isNetworkUp(java.util.Map)
     */
    public boolean isNetworkUp(Map unitMap) throws DSViewException
    {
        Trace.logInfo("mpuPluginDialupManagementInterface:isNetworkUp", "called");
        Trace.logInfo("mpuPluginDialupManagementInterface:isNetworkUp", "unit map = " + unitMap);
        // The result does not depend on the map, so every unit is reported as having its network
        // up, even for an empty or null map.
        return true;
    }

}
