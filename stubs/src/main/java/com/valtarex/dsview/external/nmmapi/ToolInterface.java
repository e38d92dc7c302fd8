/* Stand-in for the host's API (not shipped with this project): viewers and other tools a plug-in offers. */
package com.valtarex.dsview.external.nmmapi;

import java.util.List;
import java.util.Map;

public interface ToolInterface
{
    boolean isToolSupported(String toolType, Map entityMap) throws DSViewException;

    boolean isToolSupportedByTarget(String toolType, Map controllerMap, Map targetMap, Map paramMap)
            throws DSViewException;

    Map performToolSetup(Map controllerMap, Map targetMap, Map propertiesMap);

    /** @return maps {AvctClassification="avctNmmToolData", avctToolRedirect, avctTool} */
    List getToolList(Map applianceInfo, Map targetInfo);
}
