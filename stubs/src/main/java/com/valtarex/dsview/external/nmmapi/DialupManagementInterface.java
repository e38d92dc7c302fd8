/* Stand-in for the host's API (not shipped with this project): modem (dial-up) sessions. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface DialupManagementInterface
{
    void disconnectModemSession(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException;

    void dialRequestComplete(Map controllerMap, Map targetMap, Map sessionMap) throws DSViewException;

    void dialbackNumberChanged(Map dialbackMap, List unitList) throws DSViewException;

    boolean isNetworkUp(Map unitMap) throws DSViewException;
}
