package com.valtarex.mpuPlugin.events;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmService;

import java.util.Iterator;

/**
 * Owns the plug-in's trap listener: registers it with the host for the unit types of the loaded
 * NMMs and removes it again.
 */
public class Notifications
{
    private static final String TRACE_CONTEXT = "Notifications";

    private DSViewInterface m_dsview;

    private TrapNotificationListener m_listener = null;

    public Notifications( DSViewInterface dsview )
    {
        m_dsview = dsview;
    }

    /**
     * Registers one listener for the traps of every unit type ("dsview" id) of the loaded NMMs;
     * a listener registered before is removed first.
     *
     * @param szEventPrefix prefix of the event names the listener looks up, e.g. "mpuEvent".
     * @param szUnitTypeAttribute the unit attribute the host selects traps by (the unit's type).
     */
    public void registerListeners( String szEventPrefix, String szUnitTypeAttribute ) throws DSViewException
    {
        unregisterListeners();
        m_listener = new TrapNotificationListener( szEventPrefix, m_dsview );
        for ( Iterator iter = NmmService.getInstance().getIds( Nmm.ID_TYPE_DSVIEW ).iterator(); iter.hasNext(); )
        {
            String szUnitType = (String) iter.next();
            Trace.logInfo( TRACE_CONTEXT, "Listening to the traps of " + szUnitTypeAttribute + " " + szUnitType );
            m_dsview.addTrapListener( szUnitType, m_listener );
        }
    }

    public void unregisterListeners()
    {
        if ( m_listener != null )
        {
            m_dsview.removeTrapListener( m_listener );
            m_listener = null;
        }
    }
}
