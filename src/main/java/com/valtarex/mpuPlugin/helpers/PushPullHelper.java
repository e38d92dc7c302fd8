package com.valtarex.mpuPlugin.helpers;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.pushpull.PushPullKvmCascadeObject;
import com.valtarex.mpuPlugin.pushpull.PushPullKvmTargetObject;
import com.valtarex.mpuPlugin.pushpull.PushPullObject;
import com.valtarex.mpuPlugin.pushpull.PushPullSpcCascadeObject;
import com.valtarex.mpuPlugin.pushpull.PushPullSpcSocketObject;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds the database units behind the appliance's ports, RIPs, channels and power devices for the
 * name push and pull.
 */
public class PushPullHelper
{
    private static final String KVM_CONNECTION = "avctKvm";

    /** Connection ids of power devices on the appliance are "3.<device>". */
    private static final String SPC_PREFIX = "3.";

    /**
     * @return the connection of the unit with this id (and type, if not null), or null
     */
    private static UnitConnection findConnection(Unit unit, String connId, String connType)
    {
        List conns = unit.getTargetSideUnitMappings();
        for (Iterator iter = conns == null ? null : conns.iterator(); iter != null && iter.hasNext();)
        {
            UnitConnection uc = (UnitConnection) iter.next();
            if (connId.equals(uc.getConnectionId()) && (connType == null || connType.equals(uc.getConnectionType()))
                    && uc.getTargetSideUnit() != null)
            {
                return uc;
            }
        }
        return null;
    }

    private static boolean isChannel(String channel)
    {
        return channel != null && !channel.equals("") && !channel.equals("0");
    }

    /**
     * @return the target device on the rip, or on the channel of the cascade switch behind it; null if none
     */
    public static Unit getKvmTargetUnit(Unit unit, String rip, String channel)
    {
        UnitConnection uc = findConnection(unit, rip, null);
        if (uc != null && !uc.getTargetSideUnit().isCascadeDevice())
        {
            return uc.getTargetSideUnit();
        }
        if (!isChannel(channel))
        {
            return null;
        }
        // a switch on a RIP of the appliance names its targets by channel, one behind another RIP by that RIP
        UnitConnection target = null;
        if (uc != null)
        {
            target = findConnection(uc.getTargetSideUnit(), channel, null);
        }
        List conns = unit.getTargetSideUnitMappings();
        for (Iterator iter = conns == null ? null : conns.iterator(); target == null && iter != null && iter.hasNext();)
        {
            Unit cu = ((UnitConnection) iter.next()).getTargetSideUnit();
            if (cu != null && cu.isCascadeDevice())
            {
                target = findConnection(cu, rip, null);
            }
        }
        return target == null ? null : target.getTargetSideUnit();
    }

    /**
     * @return the KVM cascade switch on the port (and rip, if not empty) of the appliance, or null
     */
    public static Unit getKvmCascadeUnit(Unit unit, String port, String rip)
    {
        List conns = unit.getTargetSideUnitMappings();
        for (Iterator iter = conns == null ? null : conns.iterator(); iter != null && iter.hasNext();)
        {
            UnitConnection uc = (UnitConnection) iter.next();
            if (KVM_CONNECTION.equals(uc.getConnectionType()) && String.valueOf(uc.getUserPort()).equals(port)
                    && (rip == null || rip.equals("") || rip.equals(uc.getConnectionId())))
            {
                Unit cu = uc.getTargetSideUnit();
                if (cu != null && cu.isCascadeDevice())
                {
                    return cu;
                }
            }
        }
        return null;
    }

    /**
     * @return the entity map of the unit on the connection connId of unit (empty if none)
     */
    public static Map getTargetInfo(DSViewInterface dsv, Unit unit, String connId)
    {
        UnitConnection uc = findConnection(unit, connId, null);
        return uc == null ? new HashMap() : uc.getTargetSideUnit().getEntityMap();
    }

    /** @param oid a cascade device of the appliance: its connections are read, no NMM of its own is needed */
    public static Map getTargetInfo(DSViewInterface dsv, long oid, String connId) throws NmmOperationException
    {
        return getTargetInfo(dsv, new Unit((Nmm) null, oid), connId);
    }

    /**
     * @return "ConnectionPath" -> "appliance - port[ - switch - channel] - target" if the appliance
     *         (or the switch behind rip) has a connection of type connType for the target; else empty
     */
    public static Map getConnectionPath(DSViewInterface dsv, Unit unit, String connId, String connType,
            String appName, String port, String rip, String channel)
    {
        HashMap map = new HashMap();
        String path = unit.getName() + " - " + port;
        UnitConnection uc = findConnection(unit, connId, connType);
        if ((uc == null || uc.getTargetSideUnit().isCascadeDevice()) && isChannel(channel))
        {
            Unit cu = getKvmCascadeUnit(unit, port, rip);
            if (cu == null)
            {
                cu = getKvmCascadeUnit(unit, port, "");
            }
            if (cu != null)
            {
                uc = findConnection(cu, channel, connType);
                if (uc == null)
                {
                    uc = findConnection(cu, connId, connType);
                }
                path = path + " - " + cu.getName() + " - " + channel;
            }
        }
        if (uc != null)
        {
            map.put("ConnectionPath", path + " - " + appName);
        }
        return map;
    }

    /**
     * @param entity the oid of the database unit whose name is pushed
     * @return the push object for the appliance port, power device or socket the unit is on
     */
    public static PushPullObject parseEntityString(DSViewInterface dsv, Unit unit, String entity, String name)
            throws NmmOperationException
    {
        Unit target = new Unit(unit.getNmm(), Long.parseLong(entity));
        List conns = target.getUserSideUnitMappings();
        for (Iterator iter = conns == null ? null : conns.iterator(); iter != null && iter.hasNext();)
        {
            UnitConnection uc = (UnitConnection) iter.next();
            Unit userSide = uc.getUserSideUnit();
            String connId = uc.getConnectionId();
            if (userSide == null)
            {
                continue;
            }
            if (userSide.getOid() == unit.getOid())
            {
                if (connId != null && connId.startsWith(SPC_PREFIX))
                {
                    return new PushPullSpcCascadeObject(name, connId.substring(SPC_PREFIX.length()));
                }
                String port = String.valueOf(uc.getUserPort());
                if (target.isCascadeDevice())
                {
                    return new PushPullKvmCascadeObject(name, port, connId);
                }
                return new PushPullKvmTargetObject(name, port, connId);
            }
            // on a power device or a cascade switch of the appliance
            List switchConns = userSide.getUserSideUnitMappings();
            for (Iterator swIter = switchConns == null ? null : switchConns.iterator(); swIter != null && swIter.hasNext();)
            {
                UnitConnection sc = (UnitConnection) swIter.next();
                String scId = sc.getConnectionId();
                if (sc.getUserSideUnit() == null || sc.getUserSideUnit().getOid() != unit.getOid())
                {
                    continue;
                }
                if (scId != null && scId.startsWith(SPC_PREFIX))
                {
                    return new PushPullSpcSocketObject(name, scId.substring(SPC_PREFIX.length()), connId);
                }
                return new PushPullKvmTargetObject(name, String.valueOf(sc.getUserPort()), scId == null ? connId : scId,
                        String.valueOf(uc.getUserPort()));
            }
        }
        throw new NmmOperationException("No connection of " + entity + " on " + unit.getName());
    }
}
