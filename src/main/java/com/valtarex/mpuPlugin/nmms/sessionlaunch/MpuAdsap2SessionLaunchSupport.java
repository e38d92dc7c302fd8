/*
 * Fills an Adsap2SessionInfo with the channels for an MPU session. The keyboard/mouse channel is
 * always added as encrypted on a fixed port. The video port depends on whether the NMM of the
 * user-side unit reports APCP support. The virtual media channel is added only with APCP, and its
 * encryption is read over an ASMP connection from two MIB values. Failures while probing are
 * logged and fall back to defaults rather than propagating.
 */
package com.valtarex.mpuPlugin.nmms.sessionlaunch;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.interfaces.SessionLaunchFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MpuAdsap2SessionLaunchSupport
        extends AbstractAdsap2SessionLaunchSupport {
    private static final int KM_PORT = 2068;
    /**
     * Used for video when APCP is absent or can't be checked. With APCP, video shares port 2068
     * with the other channels.
     */
    private static final int NON_APCP_VIDEO_PORT = 8192;
    private static final int APCP_VIDEO_PORT = 2068;
    private static final int VIRTUAL_MEDIA_PORT = 2068;

    public void determineChannels(Adsap2SessionInfo info,
            ConnectionPath connectionPath) {
        info.addChannel(Adsap2SessionInfo.CHANNEL_KM, KM_PORT, true);

        int nVideoPort = NON_APCP_VIDEO_PORT;
        // Starts true, so if probing throws after the unit is found, the virtual media step below
        // still runs.
        boolean bHasApcp = true;

        Unit unitAppliance = null;
        try {
            unitAppliance = connectionPath.getUserSideUnit();
            // With no user-side unit, the video port stays 8192 and no virtual media channel is
            // added.
            if (unitAppliance != null) {
                bHasApcp = hasApcp(unitAppliance);
                if (bHasApcp) {
                    nVideoPort = APCP_VIDEO_PORT;
                }
            }
        } catch (Exception ex) {
            Trace.logError(
                    "MpuAdsap2SessionLaunchSupport:determineChannels",
                    "Failed to determine video port; use the default port",
                    ex);
        }

        // Video is always marked encrypted here, whatever the device's video encryption level.
        info.addChannel(Adsap2SessionInfo.CHANNEL_VIDEO, nVideoPort, true);

        if (unitAppliance != null && bHasApcp) {
            Map map = getEncryptionLevelsByChannel(unitAppliance);
            Boolean bIsEncrypted = (Boolean) map
                    .get(Adsap2SessionInfo.CHANNEL_VIRTUAL_MEDIA);
            // Null when the ASMP read failed before that key was stored; in that case no virtual
            // media channel is added.
            if (bIsEncrypted != null) {
                info.addChannel(Adsap2SessionInfo.CHANNEL_VIRTUAL_MEDIA,
                        VIRTUAL_MEDIA_PORT, bIsEncrypted.booleanValue());
            }
        }
    }

    /**
     * Opens a fresh ASMP connection to the unit and reads both encryption MIB values in one
     * request. Each channel name maps to true unless its value is "none" in any letter case, so
     * for example "None" gives false. A missing value is logged and stored as false. If the
     * connection or the read throws, the map is returned with whatever entries were stored before
     * the failure, possibly none.
     */
    private Map getEncryptionLevelsByChannel(Unit unitAppliance) {
        Map mapEncryptionLevelsByChannel = new HashMap();

        NmmAsmpConnection conn = new NmmAsmpConnection();
        try {
            conn.openConnection(unitAppliance);
            AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
            Set set = new HashSet();
            set.add("mpVideoEncryptionLevel");
            set.add("mpVirtualMediaEncryptionLevel");
            MibMap mm = ama.get(set);
            String szEncryptionLevel = (String) mm
                    .get("mpVideoEncryptionLevel");
            if (szEncryptionLevel != null) {
                Boolean bIsEncrypted = !szEncryptionLevel
                        .equalsIgnoreCase("none");
                mapEncryptionLevelsByChannel
                        .put(Adsap2SessionInfo.CHANNEL_VIDEO,
                                bIsEncrypted);
            } else {
                Trace.logError(
                        "MpuAdsap2SessionLaunchSupport:getEncryptionLevelsByChannel",
                        "Failed To Get Video Encryption Level, setting No Encryption");
                mapEncryptionLevelsByChannel
                        .put(Adsap2SessionInfo.CHANNEL_VIDEO,
                            Boolean.FALSE);
            }
            szEncryptionLevel = (String) mm.get("mpVirtualMediaEncryptionLevel");
            if (szEncryptionLevel != null) {
                Boolean bIsEncrypted = !szEncryptionLevel
                        .equalsIgnoreCase("none");
                mapEncryptionLevelsByChannel.put(Adsap2SessionInfo.CHANNEL_VIRTUAL_MEDIA, bIsEncrypted);
            } else {
                Trace.logError(
                        "MpuAdsap2SessionLaunchSupport:getEncryptionLevelsByChannel",
                        "Failed To Get VM Encryption Level, setting No Encryption");
                mapEncryptionLevelsByChannel
                        .put(Adsap2SessionInfo.CHANNEL_VIRTUAL_MEDIA,
                            Boolean.FALSE);
            }
        } catch (Exception e) {
            Trace
                    .logError(
                            "MpuAdsap2SessionLaunchSupport:getEncryptionLevelsByChannel",
                            "Failed To Get Encryption States", e);
        } finally {
            // The connection is closed on every path. A close failure is only logged, so the map
            // is still returned.
            try {
                conn.closeConnection();
            } catch (Exception e) {
                Trace
                        .logError(
                                "MpuAdsap2SessionLaunchSupport:getEncryptionLevelsByChannel",
                                "Failed To Close ASMP Connection", e);
            }
        }

        return mapEncryptionLevelsByChannel;
    }

    /**
     * Answers true unless the unit's SessionLaunch feature is null, lists apcp as not supported,
     * or the lookup throws NmmOperationException.
     */
    private boolean hasApcp(Unit unitAppliance) {
        boolean bHasApcp = true;

        try {
            SessionLaunchFeatureInterface slfi = getSessionLaunchFeatureInterface(unitAppliance.getNmm());
            if (slfi == null)
                return false;
            if (slfi.isOperationNotSupported("apcp")) {
                bHasApcp = false;
            }
        } catch (NmmOperationException noe) {
            Trace
                    .logInfo("StartSessionCmd:hasApcp",
                            "Unable to determine whether APCP is not supported from NMM");
            bHasApcp = false;
        }

        return bHasApcp;
    }

    /**
     * Returns null when the unit has no NMM; otherwise returns the NMM's SessionLaunch feature as
     * given, which hasApcp checks for null.
     */
    private SessionLaunchFeatureInterface getSessionLaunchFeatureInterface(
            Nmm nmm) {
        SessionLaunchFeatureInterface slfi = null;
        if (nmm != null) {
            slfi = (SessionLaunchFeatureInterface) nmm
                    .getFeatureInterface("SessionLaunch");
        }
        return slfi;
    }
}
