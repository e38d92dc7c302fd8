/* Stand-in for the host's API (not shipped with this project): receives the traps the host delivers (see DSViewInterface.addTrapListener). */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface DSViewListener
{
    /** @param notificationMap AvctUnit, AvctSpecificId, AvctGenericId, AvctEnterpriseId, AvctSnmpVarBindings, AvctTimeStamp */
    void notification(Map notificationMap);
}
