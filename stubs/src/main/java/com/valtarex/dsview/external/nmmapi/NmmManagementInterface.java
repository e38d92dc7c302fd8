/* Stand-in for the host's API (not shipped with this project): life cycle of a plug-in. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface NmmManagementInterface
{
    Map getOperationalStatus() throws DSViewException;

    Map start() throws DSViewException;

    Map stop() throws DSViewException;

    Map upgrade(Map upgradeDataMap) throws DSViewException;

    Map consolidate(Map consolidateDataMap) throws DSViewException;
}
