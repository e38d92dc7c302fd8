package com.valtarex.mpuPlugin.nmms.initialipconfig;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.discover.DiscoveredUnit;
import com.valtarex.mpuPlugin.nmms.interfaces.InitialIpConfigFeatureInterface;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.Utils;
import com.valtarex.protocols.aidp.Aidp;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;
import com.valtarex.protocols.aidp.AidpSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * First IP configuration of appliances that have none yet, over AIDP: finds the appliances of
 * this NMM at an address range and sends one of them, chosen by MAC address, its IP settings.
 */
public class MpuInitialIpConfigSupport implements InitialIpConfigFeatureInterface
{
    private static final String TRACE_CONTEXT = "MpuInitialIpConfigSupport";

    private Nmm m_nmm;

    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        Trace.logInfo(TRACE_CONTEXT, "init()");
        m_nmm = nmm;
    }

    /**
     * Finds the appliances whose AIDP model is one of this NMM's and whose address lies in
     * "AvctSubnet" under "AvctSubnetMask" (no mask, as for IPv6: any address). Each unit carries its
     * MAC address and address.
     */
    @Override
    public List<DiscoveredUnit> discover(Map map) throws NmmOperationException
    {
        List<DiscoveredUnit> duList = new ArrayList<DiscoveredUnit>();
        try
        {
            InetAddress subnet = getAddress(map, "AvctSubnet");
            InetAddress mask = getAddress(map, "AvctSubnetMask");
            int nPrefixLength = 0;
            if (mask != null)
            {
                byte[] abyMask = mask.getAddress();
                for (int i = 0; i < abyMask.length; i++)
                {
                    nPrefixLength += Integer.bitCount(abyMask[i] & 0xff);
                }
            }

            AidpDiscoverInfo[] adi = openSession(subnet).discoverIPV6(subnet, nPrefixLength);
            Set ids = m_nmm.getIds("aidp");
            for (int i = 0; adi != null && i < adi.length; i++)
            {
                if (ids.contains("" + adi[i].getModel()))
                {
                    DiscoveredUnit du = new DiscoveredUnit(adi[i].getMacAddress(), 1);
                    du.setProperty("macAddress1", adi[i].getMacAddress());
                    du.setProperty("ipAddress1", adi[i].getIpAddress());
                    duList.add(du);
                }
            }
        }
        catch (IOException ioe)
        {
            Trace.logError(TRACE_CONTEXT, "discover(): AIDP discovery failed", ioe);
            throw new NmmOperationException(ioe);
        }
        Trace.logInfo(TRACE_CONTEXT, "discover(): found " + duList.size() + " appliances");
        return duList;
    }

    /**
     * Sends "AvctAddress", "AvctSubnetMask", "AvctGatewayAddress" and "AvctNetworkPrefixLength"
     * to the appliance whose MAC address is "AvctMacAddress".
     */
    @Override
    public void setIpConfiguration(Map map) throws NmmOperationException
    {
        String szMacAddress = (String) map.get("AvctMacAddress");
        try
        {
            InetAddress address = getAddress(map, "AvctAddress");
            String szPrefixLength = (String) map.get("AvctNetworkPrefixLength");
            int nPrefixLength = (szPrefixLength == null || szPrefixLength.length() == 0) ? 0 : Integer.parseInt(szPrefixLength);
            openSession(address).setIpConfiguration(szMacAddress, address, getAddress(map, "AvctSubnetMask"),
                    getAddress(map, "AvctGatewayAddress"), nPrefixLength);
            Trace.logInfo(TRACE_CONTEXT, "setIpConfiguration(): " + address.getHostAddress() + " sent to " + szMacAddress);
        }
        catch (IOException ioe)
        {
            Trace.logError(TRACE_CONTEXT, "setIpConfiguration(): failed for " + szMacAddress, ioe);
            throw new NmmOperationException(ioe);
        }
        catch (NumberFormatException nfe)
        {
            throw new NmmOperationException("Invalid prefix length");
        }
    }

    /**
     * The address under the key, or null when it is absent or blank; only address literals,
     * so that no name is looked up.
     */
    private InetAddress getAddress(Map map, String szKey) throws IOException
    {
        String szAddress = (String) map.get(szKey);
        if (szAddress == null || szAddress.trim().length() == 0)
        {
            return null;
        }
        if (!Utils.isValidIPv4v6(szAddress.trim()))
        {
            throw new IOException("Not an IP address: " + szAddress);
        }
        return InetAddress.getByName(szAddress.trim());
    }

    /**
     * An AIDP session on the multicast group of the address's scope, as range discovery picks it.
     */
    private AidpSession openSession(InetAddress address) throws IOException
    {
        if (address == null)
        {
            throw new IOException("No address given");
        }
        String szGroup = Aidp.AIDP_MULTICAST_GROUP_GL;
        if (address.isSiteLocalAddress())
        {
            szGroup = Aidp.AIDP_MULTICAST_GROUP_OL;
        }
        else if (address.isLinkLocalAddress())
        {
            szGroup = Aidp.AIDP_MULTICAST_GROUP_LL;
        }
        return new AidpSession(InetAddress.getByName(szGroup));
    }
}
