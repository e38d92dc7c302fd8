package com.valtarex.mpuPlugin.events;

import java.util.Map;

/**
 * Turns a trap into the arguments of its DSView event.
 */
public interface EventHandlerInterface
{
    /**
     * @param evtId the trap's specific id.
     * @param varBindings the trap's variable bindings (OID -> value).
     * @return the event arguments in the order the event's message uses them.
     */
    public String[] getArgsFromTraps( Integer evtId, Map varBindings );
}
