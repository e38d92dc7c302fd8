/* Stand-in for the host's API (not shipped with this project): the entry point a plug-in implements. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface NmmAddOnInterface
{
    /** Called once after loading, with the host under "dsviewInterface". */
    void setup(Map m) throws DSViewException;

    FaultManagementInterface getFaultManagementInterface() throws DSViewException;

    ConfigManagementInterface getConfigManagementInterface() throws DSViewException;

    DialupManagementInterface getDialupManagementInterface() throws DSViewException;

    OperationInterface getOperationInterface() throws DSViewException;

    ToolInterface getToolInterface() throws DSViewException;

    NmmManagementInterface getNmmManagementInterface() throws DSViewException;

    WebRequestInterface getWebRequestInterface() throws DSViewException;
}
