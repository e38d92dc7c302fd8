/*
 * Holds the result of a session launch: a status, the unit, a certificate and private key, and a
 * set of named channels, each with a port and an encryption flag. Channels are keyed by the
 * CHANNEL_ constants and are filled in by determineChannels implementations through addChannel.
 */
package com.valtarex.mpuPlugin.nmms.sessionlaunch;

import com.valtarex.mpuPlugin.nmms.model.Unit;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class Adsap2SessionInfo implements SessionInfo {
    public static final String CHANNEL_SERIAL = "serial";
    public static final String CHANNEL_KM = "km";
    public static final String CHANNEL_VIDEO = "video";
    public static final String CHANNEL_VIRTUAL_MEDIA = "virtualMedia";

    private int m_nStatus;
    private Unit m_unit;
    private X509Certificate m_cert;
    private PrivateKey m_pkey;
    /**
     * Maps a channel name to its Channel. Adding a name again replaces the earlier entry.
     */
    private Map m_channels;

    public Adsap2SessionInfo(int nStatus, Unit unit, X509Certificate cert,
            PrivateKey pkey) {
        m_channels = new HashMap();
        m_nStatus = nStatus;
        m_unit = unit;
        m_cert = cert;
        m_pkey = pkey;
    }

    public int getStatus() {
        return m_nStatus;
    }

    public X509Certificate getCertificate() {
        return m_cert;
    }

    public PrivateKey getPrivateKey() {
        return m_pkey;
    }

    public Unit getUnit() {
        return m_unit;
    }

    public void addChannel(String szName, int nPort, boolean bEncrypted) {
        m_channels.put(szName, new Channel(nPort, bEncrypted));
    }

    public void removeChannel(String szName) {
        m_channels.remove(szName);
    }

    public Map getChannels() {
        // Returns a copy of the map, so callers can't add or remove channels through it. The
        // Channel values inside are shared with this object.
        return new HashMap(m_channels);
    }

    /**
     * Inner class with a private constructor, so channels are created only through addChannel.
     */
    public class Channel {
        private int m_nPort;
        private boolean m_bEncrypted;

        private Channel(int nPort, boolean bEncrypted) {
            m_nPort = nPort;
            m_bEncrypted = bEncrypted;
        }

        public int getPort() {
            return m_nPort;
        }

        public boolean isEncrypted() {
            return m_bEncrypted;
        }
    }
}
