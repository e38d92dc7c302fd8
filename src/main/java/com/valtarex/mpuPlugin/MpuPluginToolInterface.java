/*
 * Tells DSView which tools a unit offers and prepares viewer sessions for them. getToolList
 * returns one power-management tool when the target is the appliance itself. For any other target
 * it returns one KVM or serial viewer entry per connection of that type. performToolSetup answers
 * a setup request. For pre-authorization it builds a signed per-user certificate from the request
 * properties and the target's connection path, and sends it through a pooled ADSAP2 client keyed
 * by the appliance address and DSView credentials. The reply becomes the session status and
 * sharing flags, and ports and encryption per channel are read over an ASMP connection. HTML5
 * viewer requests get fixed channel data plus a support flag read from the appliance.
 */
package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.dsview.external.nmmapi.redirection.AvctKvmRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.AvctSerialRedirection;
import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.security.PKIHelper;
import com.valtarex.mpuPlugin.helpers.DSViewCertHelper;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.protocols.adsap2.Adsap2Client;
import com.valtarex.protocols.adsap2.Adsap2ConnectionPool;
import com.valtarex.protocols.adsap2.Adsap2Key;
import com.valtarex.protocols.adsap2.Adsap2PreauthorizeReply;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;

import java.io.FileWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ToolInterface implementation for this plugin. It keeps no session state between calls; each
 * setup call builds its own connections, keys and response map.
 */
public class MpuPluginToolInterface 
    implements ToolInterface
{
    ///////////////////////////////////////////////////////////////////
    // DEBUG HELPERS
    ///////////////////////////////////////////////////////////////////

    // Appends a line to a local debug file
    private void debug(String str)
    {
        // Each call opens the file in append mode, writes one line and closes it again. Any
        // failure, including a missing directory, is ignored, so the caller never sees an
        // exception and the line is simply lost.
        FileWriter fw = null;
        try
        {
            fw = new FileWriter("/home/devuser/plugin.out", true);
            fw.write(str + "\n");
        }
        catch (Exception e)
        {
        }
        finally
        {
            try { fw.close(); } catch (Exception e) { }
        }
    }

    /**
     * Writes a header line and then each element on its own line, indented by two spaces. If an
     * element's toString throws, a Map element is printed through debugMap and any other element
     * is reported with the exception and its class name. A failure while iterating ends the
     * listing with one error line.
     */
    private void debugList(String str, List list)
    {
        debug(str + ":");
        if (list == null)
        {
            debug("NULL List!");
            return;
        }
        try
        {
            Iterator iter = list.iterator();
            while (iter.hasNext())
            {
                Object obj = iter.next();
                try
                {
                    debug("  " + obj);
                }
                catch (Throwable e)
                {
                    try
                    {
                        if (obj instanceof Map)
                            debugMap("   ", (Map) obj);
                        else
                            debug("  ERROR GETTING VALUE: " + e + " " + obj.getClass().getName());
                    }
                    catch (Exception e2)
                    {
                        debug("  ERROR GETTING VALUE: " + e2);
                    }
                }
            }
        }
        catch (Throwable e3)
        {
            debug("  ERROR ITERATING LIST!: " + e3);
        }
    }

    /**
     * Works like debugList, but prints one "key -> value" line per entry. When a value's toString
     * throws, the line carries the exception, the value's class and, for a List value, its size.
     */
    private void debugMap(String str, Map map)
    {
        debug(str + ":");
        if (map == null)
        {
            debug("NULL MAP!");
            return;
        }
        try
        {
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry me = (Map.Entry) iter.next();
                try
                {
                    debug("  " + me.getKey() + " -> " + me.getValue());
                }
                catch (Throwable e)
                {
                    try
                    {
                        debug("  " + me.getKey() + " -> ERROR GETTING VALUE: " + e + " "
                                + me.getValue().getClass().getName() + " "
                                + (me.getValue() instanceof List ? Integer.valueOf(((List) me.getValue()).size()) : ""));
                    }
                    catch (Exception e2)
                    {
                        debug("  ERROR GETTING KEY/VALUE: " + e2);
                    }
                }
            }
        }
        catch (Throwable e3)
        {
            debug("  ERROR ITERATING MAP!: " + e3);
        }
    }


    ///////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    ///////////////////////////////////////////////////////////////////
    public MpuPluginToolInterface(MpuPlugAddOn addOnObject)
    {
        // The add-on passed in is stored in the instance and is not read again in this class.
        m_addOnObject = addOnObject;
    }
    
    
    ///////////////////////////////////////////////////////////////////
    // implements method: isToolSupported
    ///////////////////////////////////////////////////////////////////
    public boolean isToolSupported(String szToolType, Map entityMap) throws DSViewException
    {
        // entityMap must hold "AvctName", or the call throws before it logs anything. Every tool
        // type is reported as supported for every unit.
        Trace.logInfo(TRACE_CONTEXT,
                "isToolSupported called with " + szToolType +
                " for unit " + entityMap.get("AvctName").toString());

        return true;
    }


    ///////////////////////////////////////////////////////////////////
    // implements method: isToolSupportedByTarget
    ///////////////////////////////////////////////////////////////////
    public boolean isToolSupportedByTarget(String szToolType, Map controllerMap, Map targetMap, Map paramMap) throws DSViewException
    {
        //LOGGING
        Trace.logInfo(TRACE_CONTEXT,
                "isToolSupportedByTarget called with " + szToolType);
        
        // Accepts every tool type for every controller and target pair without reading the maps.
        return true;
    }


    ///////////////////////////////////////////////////////////////////
    // implements method: performToolSetup
    //   Sets up the sessions for the viewers that use X509 sessions
    ///////////////////////////////////////////////////////////////////
    public Map performToolSetup(Map controllerMap, Map targetMap, Map propertiesMap)
    {
        // Runs before the type is read below, so a target with serial connections and no KVM
        // connection gets a serial session whatever type the caller asked for. This writes into
        // the caller's propertiesMap.
        if (checkSerialSession(targetMap))
          propertiesMap.put("avctToolSessionType", "avctSerial");
        
        Trace.logInfo(TRACE_CONTEXT, "Entered method: performToolSetup");

        // Return session information to DSView
        Map response = new HashMap();

        // Only requests classified "avctToolSetup" get an answer. Any other classification returns
        // an empty map. propertiesMap must contain the key, or a NullPointerException escapes.
        if (propertiesMap.get("AvctClassification").equals("avctToolSetup"))
        {
            response.put("AvctClassification", "avctToolSetupReply");

            // Three setup kinds are handled: ADSAP2 pre-authorization and the two HTML5 viewers.
            // Any other "avctToolSetup" value returns a reply that holds only the classification.
            if (propertiesMap.get("avctToolSetup").equals("avctToolSetupPreAuth"))
            {
                Adsap2Key key = null;
                Adsap2Client a2c = null;
            
                //LOGGING
                Trace.logInfo(TRACE_CONTEXT, "performToolSetup: mode = " + (String)propertiesMap.get("avctToolSessionMode"));
                Trace.logInfo(TRACE_CONTEXT, "performToolSetup: type = " + (String)propertiesMap.get("avctToolSessionType"));
                Trace.logInfo(TRACE_CONTEXT, "performToolSetup: user = " + (String)propertiesMap.get("avctToolSetupUser"));
                Trace.logInfo(TRACE_CONTEXT, "performToolSetup: preemption = " + propertiesMap.get("avctToolSetupPreemption"));
                Trace.logInfo(TRACE_CONTEXT, "performToolSetup: rights = " + (String)propertiesMap.get("avctToolSetupRights"));
                
                //Assume we fail
                int nStatus = 261;
                
                //Get Connected Unit Info
                Unit tu = new Unit(null, targetMap);
    
                try
                {
                    Unit unit = new Unit(controllerMap);
                    String ipAddress = (String) controllerMap.get("AvctAddress");
    
                    // The controller map must contain "AvctUnitCertificate". Its text form decides
                    // the key size used for both the DSView credentials and the appliance
                    // certificate below.
                    String szApplianceCert = controllerMap.get("AvctUnitCertificate").toString();
                    UtilityService utilService=MpuPlugAddOn.getDSViewInterface().getUtilityService();
                    // A new key pair is made for every setup. Its public key goes into the
                    // generated certificate, and the pair and the certificate are both returned in
                    // the response.
                    KeyPair kp = utilService.generateKeyPair();
                    List conns =  (List) targetMap.get("AvctAConnections");
                    X509Certificate cert = generateAdsapCertificate(kp,tu,propertiesMap,conns);
                    String szCertKeySize;
                    Long unitOid = unit.getOid();
                    
                    // The size is found by searching the text: "2048 bits" anywhere in it gives
                    // "2048", and anything else, including a 4096-bit description, gives "1024".
                    if(szApplianceCert.contains("2048 bits"))
                    {
                      szCertKeySize = "2048";
                    }
                    else                    
                    {
                      szCertKeySize = "1024";
                    }
                    
                    DSViewCertHelper certHelper = new DSViewCertHelper(szCertKeySize);
                    X509Certificate x509SystemDSViewCert = certHelper.getDSViewCertificate(unitOid);
                    PrivateKey dsviewSystemPrivateKey = certHelper.getDSViewPrivateKey(unitOid);
                    
                    // The pool key combines the appliance address, the DSView private key and
                    // certificate for this unit OID, and the appliance certificate. The same key
                    // object must be used to borrow the client and to return it.
                    key = new Adsap2Key(ipAddress, dsviewSystemPrivateKey, x509SystemDSViewCert, PluginAsmpConnection.getApplianceCert(controllerMap, szCertKeySize));

                    // send the authorization packet
                    a2c = (Adsap2Client)Adsap2ConnectionPool.getInstance().borrowObject(key);
                    Trace.logInfo(TRACE_CONTEXT, "Attempting ADSAP2 preauth");
                    Adsap2PreauthorizeReply reply = a2c.preAuthorize(cert);
                    // From here on, a later exception leaves the reply's own status in place
                    // rather than 261.
                    nStatus = reply.getStatus();
                    Trace.logInfo(TRACE_CONTEXT, "performToolSetup:Got PreAuthStatus: " + nStatus + " Msg: " + reply);

                    // include the cert and keypair in the reply
                    response.put("avctToolSetupReplyCert", cert);
                    response.put("avctToolSetupReplyKeyPair", kp);
                    
                    try {
                        // Each optional reply field has its own try, so one failing getter cannot
                        // drop the others. Preemption falls back to 1 and the user to an empty
                        // string, while the two session-state flags are left out entirely on
                        // failure.
                        response.put("AvctPreemptionLevel", reply.getPreemptionLevel());
                    } catch (Exception ex) {
                        response.put("AvctPreemptionLevel", 1);
                    }
                    
                    try {
                        response.put("AvctUser", reply.getUsername());
                    } catch (Exception ex) {
                        response.put("AvctUser", "");
                    }
                    try {
                        int nSessionState = reply.getSessionState();
                        // Bit 0 set means the session is not shareable, and bit 1 set means it is
                        // not stealthable. For example, state 2 gives shareable true and
                        // stealthable false, and state 3 gives false for both.
                        if ((nSessionState & 1) == 0)
                            response.put("avctSessionShareable", true);
                        else
                            response.put("avctSessionShareable", false);

                        if ((nSessionState & 2) == 0)
                            response.put("avctSessionStealthable", true);
                        else
                            response.put("avctSessionStealthable", false);
                    } catch (Exception ex) {
                    }
        
                }
                catch (Exception ex) {
                    // The error is only logged. The code below still adds a status, a type and
                    // channel data to the response.
                    Trace.logError(TRACE_CONTEXT, "performToolSetup: ADSAP Exception", ex);
                } finally
                {
                    if (key != null) {
                        try {
                            Adsap2ConnectionPool.getInstance().returnObject(key, a2c);
                        } catch (Exception ex) {
                        }
                    }
                }

                // Known reply codes become DSView status strings. Every other code becomes
                // "avctUnavailable", including the initial 261 when pre-authorization never
                // completed.
                switch (nStatus)
                {
                    case 0:
                        response.put("avctSessionStatus", "avctNoError");
                        break;

                    case 257:
                        response.put("avctSessionStatus", "avctBusy");
                        break;

                    case 258:
                        response.put("avctSessionStatus", "avctBlocked");
                        break;

                    case 263:
                        response.put("avctSessionStatus", "avctUpgrading");
                        break;

                    case 264:
                        response.put("avctSessionStatus", "avctTooManySession");
                        break;

                    default:
                        response.put("avctSessionStatus", "avctUnavailable");
                        break;
                }

                //Pass info to Viewers
    
                String type = (String)propertiesMap.get("avctToolSessionType");
    
                if (type.equalsIgnoreCase("avctVm"))
                {
                    response.put("AvctType", "avctVm");
                }
                else if (type.equalsIgnoreCase("avctSerial"))
                {
                    response.put("AvctType", "avctSerial");
                }
                else
                {
                    response.put("AvctType", "avctKvm");
                }
    
                // generate a sessionChannels map
                Map channels = new HashMap();
    
                if (type.equalsIgnoreCase("avctSerial"))
                {
                    // Serial sessions get a single encrypted channel on port 22 and no ASMP query.
                    Map channelSerial = new HashMap();
    
                    // set the channel info for SERIAL
                    channelSerial.put("avctSessionChannelPort", 22);
                    channelSerial.put("avctSessionChannelEncrypted", true);
    
                    // add it into the sessionChannels map
                    channels.put("avctSessionChannelSerial", channelSerial);
                }
                else
                {
                    Map channelKM = new HashMap();
                    Map channelVideo = new HashMap();
                    Map channelVM = new HashMap();
                    
                    // The connection is closed explicitly after the encryption query and again in
                    // the finally block, which ignores errors, so it is also released when an
                    // earlier step throws.
                    PluginAsmpConnection conn = new PluginAsmpConnection();
    
                    try 
                    {
                        Unit unit = new Unit(controllerMap);
                        // The channel ports come from the controller unit's Nmm IDs. The
                        // keyboard/mouse channel is marked encrypted regardless of what the
                        // appliance reports.
                        Nmm nmm = unit.getNmm();
            
                        // set the channel info for KVM and VM
                        channelKM.put("avctSessionChannelPort", new Integer(nmm.getId("kmPort")));
                        channelKM.put("avctSessionChannelEncrypted", true);
                
                        conn.openConnection(controllerMap);                        
                      
                        // This must run after openConnection, because the query uses the open ASMP
                        // session.
                        Map eMap = getEncryptionLevelsByChannel(conn);
                        conn.closeConnection();
                        
                        channelVideo.put("avctSessionChannelPort", new Integer(nmm.getId("videoPort")));
                        // If the encryption query failed inside getEncryptionLevelsByChannel, eMap
                        // holds the same flags as the fallback below.
                        channelVideo.put("avctSessionChannelEncrypted", eMap.get("video"));
    
                        channelVM.put("avctSessionChannelPort", new Integer(nmm.getId("vmPort")));
                        channelVM.put("avctSessionChannelEncrypted", eMap.get("virtualMedia"));
                    }
                    catch (Exception ex)
                    {
                        //fill with static
                        channelKM.put("avctSessionChannelPort", 2068);
                        channelKM.put("avctSessionChannelEncrypted", true);
                    
                        channelVideo.put("avctSessionChannelPort", 2068);
                        channelVideo.put("avctSessionChannelEncrypted", true);

                        channelVM.put("avctSessionChannelPort", 2068);
                        channelVM.put("avctSessionChannelEncrypted", false);
                     
                        Trace.logError(TRACE_CONTEXT, "performToolSetup: Failed To Get Encryption States - setting TRUE", ex);
                    }
                    finally
                    {
                      try { conn.closeConnection(); } catch (Exception ex) { }
                    }
                
                    // add the channels into the sessionChannels map
                    channels.put("avctSessionChannelKM", channelKM);
                    channels.put("avctSessionChannelVideo", channelVideo);
                    channels.put("avctSessionChannelVirtualMedia", channelVM);
                }
    
                // now add this channels map into the response map.
                response.put("avctSessionChannel", channels);
            }
            else if (propertiesMap.get("avctToolSetup").equals("HTML5KVMViewer"))
            {
                // The HTML5 KVM path skips pre-authorization. It returns no-error status, empty
                // user, preemption 1 and fixed port 4206 channels, and only the support flag is
                // read live from the appliance.
                response.put("avctSessionStatus", "avctNoError");
                response.put("UMGPassthroughUMIQIp", DUMMY_UMIQ_IP);
                response.put("AvctType", "avctKvm");
                // The flag is the string "true" or "false", not a Boolean.
                response.put("PluginSupportsHTML5Processing", checkUnitHTML5ViewerSupport(controllerMap, "mpApplianceHTML5ViewerSupport"));
                response.put("AvctUser", "");
                response.put("AvctPreemptionLevel", 1);
                
                // generate a sessionChannels map
                Map channels = new HashMap();
                Map channelKM = new HashMap();
                Map channelVideo = new HashMap();
                Map channelVM = new HashMap();

                channelKM.put("avctSessionChannelPort", 4206);
                channelKM.put("avctSessionChannelEncrypted", true);
                channelVideo.put("avctSessionChannelPort", 4206);
                channelVideo.put("avctSessionChannelEncrypted", true);
                channelVM.put("avctSessionChannelPort", 4206);
                channelVM.put("avctSessionChannelEncrypted", false);
                // add the channels into the sessionChannels map
                channels.put("avctSessionChannelKM", channelKM);
                channels.put("avctSessionChannelVideo", channelVideo);
                channels.put("avctSessionChannelVirtualMedia", channelVM);
                // now add this channels map into the response map. 
                response.put("avctSessionChannel", channels);
            }
            else if (propertiesMap.get("avctToolSetup").equals("HTML5SerialViewer"))
            {
                // The serial variant returns a single encrypted channel on port 4206. Its support
                // flag is read from a separate MIB name.
                response.put("avctSessionStatus", "avctNoError");
                response.put("UMGPassthroughUMIQIp", DUMMY_UMIQ_IP);
                response.put("AvctType", "avctSerial");
                response.put("PluginSupportsHTML5Processing", checkUnitHTML5ViewerSupport(controllerMap, "mpApplianceHTML5SerialViewerSupport"));
                response.put("AvctUser", "");
                response.put("AvctPreemptionLevel", 1);
                
                // generate a sessionChannels map
                Map channels = new HashMap();
                Map channelSerial = new HashMap();
                channelSerial.put("avctSessionChannelPort", 4206);
                channelSerial.put("avctSessionChannelEncrypted", true);
                channels.put("avctSessionChannelSerial", channelSerial);
                response.put("avctSessionChannel", channels);
            }
            
        }

        return response;
    }


    ///////////////////////////////////////////////////////////////////
    // checkSerialSession 
    ///////////////////////////////////////////////////////////////////
    private boolean checkSerialSession(Map targetMap)
    {
      boolean bIsSerialSession = false;
      Map conn;
      
      // Returns true when a connection is of type avctSerial and none is of type avctKvm. A missing
      // list or entries without a type give false. Each entry must be a Map.
      List conns =  (List) targetMap.get("AvctAConnections");

      if(conns != null)
      {
          Iterator iter = conns.iterator();

          while (iter.hasNext())
          {
              conn = (Map) iter.next();
              String szConnType = (String) conn.get("AvctType");
              if (szConnType != null)
              {
                  if (szConnType.equals("avctSerial"))
                  {
                      bIsSerialSession = true;
                  }
                  else if (szConnType.equals("avctKvm"))
                  {
                      // A KVM entry anywhere in the list wins, whatever its position. For example,
                      // serial then KVM gives false, and serial then an entry without a type gives
                      // true.
                      return false;
                  }
              }
          }
      }

      return bIsSerialSession;
    }

    /**
     * Opens its own ASMP connection to the controller and reads one MIB value. It returns "true"
     * only when that value equals "enabled" exactly, case-sensitively. A missing value, a failed
     * connection or any other error yields "false". The connection is closed in the finally block
     * whatever the outcome.
     */
    private String checkUnitHTML5ViewerSupport(Map controllerMap, String strMib)
    {
      String szResponse = "false";
      PluginAsmpConnection conn = new PluginAsmpConnection();

      try 
      {
          conn.openConnection(controllerMap);
          AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
          HashSet set = new HashSet();
          set.add(strMib);
          MibMap mm = ama.get(set);
          if (mm.get(strMib).equals("enabled"))
          {
            Trace.logInfo("checkUnitHTML5ViewerSupport", "HTML5 viewer supported and enabled " + strMib);
            szResponse = "true";
          }
          else
          {
            Trace.logInfo("checkUnitHTML5ViewerSupport", "HTML5 viewer supported but disabled " + strMib);
          }
      }
      catch (Exception ex)
      {
          Trace.logInfo("checkUnitHTML5ViewerSupport", "No HTML5 viewer support for this unit " + strMib);
      }
      finally
      {
        try { conn.closeConnection(); } catch (Exception ex) { }
      }
      
      return szResponse;
    }
    
    //Generate ADSAP Certificate
    private X509Certificate generateAdsapCertificate(KeyPair kp, Unit targetUnit, Map propertiesMap, List connectionsList) throws DSViewException
    {
        //This map will hold the object IDs and their values to store in the Adsap Certificate
        HashMap map = new HashMap();
        
        
        // Each setting goes into the certificate as an extension keyed by an OID string.
        // Preemption is stored as text, so a missing property becomes the string "null".
        map.put("1.3.6.1.4.1.10418.6.1.2", propertiesMap.get("avctToolSetupPreemption") + "");

        // The mode must be non-null and is matched case-insensitively. Unknown modes stay
        // "NORMAL". Both "avctShare" and "avctShareNonExclusive" give "SHARE", and both
        // "avctPassive" and "avctSharePassiveNonExclusive" give "PASSIVE".
        String szMode = "NORMAL";
        String mode = (String) propertiesMap.get("avctToolSessionMode");
        if (mode.equalsIgnoreCase("avctStealth"))
        {
            szMode = "STEALTH";
        }
        else if (mode.equalsIgnoreCase("avctScan"))
        {
            szMode = "SCAN";
        }
        else if (mode.equalsIgnoreCase("avctExclusive"))
        {
            szMode = "EXCLUSIVE";
        }
        else if (mode.equalsIgnoreCase("avctPreemptNonExclusive"))
        {
            szMode = "PREEMPT";
        }
        else if (mode.equalsIgnoreCase("avctPreemptExclusive"))
        {
            szMode = "PREEMPT_EXCLUSIVE";
        }
        else if (mode.equalsIgnoreCase("avctShare"))
        {
            szMode = "SHARE";
        }
        else if (mode.equalsIgnoreCase("avctShareNonExclusive"))
        {
            szMode = "SHARE";
        }
        else if (mode.equalsIgnoreCase("avctPassive"))
        {
            szMode = "PASSIVE";
        }
        else if (mode.equalsIgnoreCase("avctSharePassiveNonExclusive"))
        {
            szMode = "PASSIVE";
        }
        else if (mode.equalsIgnoreCase("avctPassiveShare"))
        {
            szMode = "SHARE_PASSIVE";
        }
        else if (mode.equalsIgnoreCase("avctForceShare"))
        {
            szMode = "SHARE_FORCE";
        }
        else if (mode.equalsIgnoreCase("avctPassiveForceShare"))
        {
            szMode = "SHARE_PASSIVE_FORCE";
        }

        map.put("1.3.6.1.4.1.10418.6.1.3", szMode);

        map.put("1.3.6.1.4.1.10418.6.1.4", "300");

        String rights = (String) propertiesMap.get("avctToolSetupRights");
        // The rights value must be non-null. Only the two admin rights change the role; anything
        // else stays "USER".
        String szRole = "USER";
        if (rights.equalsIgnoreCase("avctRightControllerAdmin"))
        {
            szRole = "APPLIANCE ADMIN";
        }
        else if (rights.equalsIgnoreCase("avctRightUserAdmin"))
        {
            szRole = "USER ADMIN";
        }

        map.put("1.3.6.1.4.1.10418.6.1.5", szRole);

        String type = (String) propertiesMap.get("avctToolSessionType");
        // A native session adds no type extension. Other types are mapped, for example "avctVm" to
        // "VIRTUAL_MEDIA", and an unrecognized type is written as "NATIVE".
        if (!type.equalsIgnoreCase("avctNative"))
        {
            String szType = "NATIVE";
            if (type.equalsIgnoreCase("avctSerial"))
            {
                szType = "SERIAL";
            }
            else if (type.equalsIgnoreCase("avctKvm"))
            {
                szType = "VIDEO";
            }
            else if (type.equalsIgnoreCase("avctVm"))
            {
                szType = "VIRTUAL_MEDIA";
            }

            map.put("1.3.6.1.4.1.10418.6.1.6", szType);
        }

        
        //We must determine the connection that got to the current target by finding which conn has an AVCTOid that matches the targets AVCTOid
        List<UnitConnection> unitConnections = targetUnit.getUserSideUnitMappings();
        UnitConnection targetConnection = null;

        // Takes the first user-side mapping whose "AvctOid" equals the "AvctOid" of any entry in
        // connectionsList, then leaves both loops. connectionsList must be non-null, and each of
        // its maps must carry "AvctOid", or a NullPointerException is thrown.
        for (Iterator<UnitConnection> iter = unitConnections.iterator(); iter.hasNext();)
        {
            UnitConnection uc = iter.next();

            for (Iterator<Map> iter2 = connectionsList.iterator(); iter2.hasNext();)
            {
                Map aconn = iter2.next();
                if (aconn.get("AvctOid").equals(uc.getEntityMap().get("AvctOid")))
                {
                    targetConnection = uc;
                    break;
                }
            }

            if (targetConnection != null)
            {
                break;
            }
        }
        
        // The exception reaches performToolSetup's catch, where the status stays 261 and the
        // session is reported as "avctUnavailable".
        if (targetConnection == null)
        {
            String szErrMsg = "Unable to find connection for the target " + targetUnit.getName();
            Trace.logInfo("mpuPluginToolInterface", "generateAdsapCertificate: " + szErrMsg);
            throw new DSViewException(szErrMsg);
        }
        
        //Run through the connection pathway and add the connection ID to the connectionId extension, if there is one.
        Unit cu = targetConnection.getUserSideUnit();
        ConnectionPath connectionPath = new ConnectionPath(targetConnection);
        // When the user-side unit is not an appliance, the path is rebuilt with that unit's first
        // user-side mapping placed before the target connection. Only one extra level is added.
        if (!cu.isAppliance())
        {
            unitConnections = cu.getUserSideUnitMappings();
            if (cu != null && !unitConnections.isEmpty())
            {
                UnitConnection unitSideConnection = unitConnections.get(0);
                connectionPath = new ConnectionPath(unitSideConnection, targetConnection);
            }
        }    
        // Connection IDs are stored under extension numbers counting up from 128, in path order,
        // and null or empty IDs are skipped. For example, IDs "A", "" and "B" give 128=A and
        // 129=B.
        int nIdx = 128;
        for (Iterator iter = connectionPath.iterator(); iter.hasNext();)
        {
            UnitConnection uc = (UnitConnection) iter.next();
            if (!uc.isConnectionIdNull())
            {
                String szId = uc.getConnectionId();
                if (szId != null && szId.length() > 0)
                {
                    map.put("1.3.6.1.4.1.10418.6.1." + nIdx, szId);
                    nIdx++;
                }
            }
        }
        
        // escape the DN special characters in the user name
        String escUserName = ((String) propertiesMap.get("avctToolSetupUser")).replaceAll("[ #\\\\+,\"<>;]", "\\\\$0");

        UtilityService utilService=MpuPlugAddOn.getDSViewInterface().getUtilityService();
        // The certificate is signed with the private key of the same pair it describes. The
        // subject is the escaped user name, and the extensions come from the map built above.
        X509Certificate cert = PKIHelper.generateSignedCertificate("CN=" + escUserName, kp, kp.getPrivate(), map, "SHA512WithRSA");

        try
        {
            cert.checkValidity();
        } catch (Exception ex)
        {
            int i = 1;
        }
        return cert;
    }

    //Returns the tool maps for the appliance itself or for the given target
    public List getToolList(Map applianceInfo, Map targetInfo)
    {
        // Both maps must carry "AvctOid" as a Long. The OIDs are compared as strings, and equal
        // OIDs mean the target is the appliance.
        List toolList = Collections.EMPTY_LIST;
        String applianceOid = ((Long) applianceInfo.get("AvctOid")).toString();
        String targetOid = ((Long) targetInfo.get("AvctOid")).toString();
        if (applianceOid.equals(targetOid))    // If target is the actual APPLIANCE, then return its tools, else return the targets tools.
        {
            toolList = getApplianceTools();
        }
        else
        {
            toolList = getTargetTools(targetInfo);
        }

        return toolList;
    }

    //Get power management tool
    private List getApplianceTools()
    {
        // The appliance gets a single tool entry that redirects to the power-device management
        // deck.
        ArrayList toolList = new ArrayList();

        //This is for the "Manage Power" ability in the Unit Properties Screen
        HashMap toolInfo1 = new HashMap();
        toolInfo1.put("AvctClassification", "avctNmmToolData");
        toolInfo1.put("avctToolRedirect", new DeckRedirection("managePowerDevicesTool"));
        toolInfo1.put("avctTool", "managePowerDevicesTool");
        
        toolList.add(toolInfo1);

        return toolList;
    }

    //Get kvm and serial viewers
    private List getTargetTools(Map targetMap)
    {
        // One entry is added per matching connection, in list order, so two KVM connections give
        // two identical KVM viewer entries. A missing connection list gives an empty list, and
        // connections of other types are skipped.
        List viewerMaps = new ArrayList();
        Map conn;
        
        List conns =  (List) targetMap.get("AvctAConnections");

        if(conns != null)
        {
            Iterator iter = conns.iterator();

            while (iter.hasNext())
            {
                conn = (Map) iter.next();
                String szConnType = (String) conn.get("AvctType");
                if (szConnType != null)
                {
                    if (szConnType.equals("avctKvm"))
                    {
                        Map kvmViewerMap = new HashMap();
                        kvmViewerMap.put("AvctClassification", "avctNmmToolData");
                        kvmViewerMap.put("avctToolRedirect", new AvctKvmRedirection());
                        kvmViewerMap.put("avctTool", "myViewer");
    
                        viewerMaps.add(kvmViewerMap);
                    }
                    else if (szConnType.equals("avctSerial"))
                    {
                        Map serialViewerMap = new HashMap();
                        serialViewerMap.put("AvctClassification", "avctNmmToolData");
                        serialViewerMap.put("avctToolRedirect", new AvctSerialRedirection());
                        serialViewerMap.put("avctTool", "mySerialViewer");
    
                        viewerMaps.add(serialViewerMap);
                    }
                }
            }
        }
        
        return viewerMaps;
    }


    //Get encryption states
    private Map getEncryptionLevelsByChannel(PluginAsmpConnection conn)
    {
      // Any exception gives the same flags as the caller's fallback: video encrypted, VM not.
      Map mapEncryptionLevelsByChannel = new HashMap();
      
      try
      {
          AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
          HashSet set = new HashSet();
          set.add("mpVideoEncryptionLevel");
          set.add("mpVirtualMediaEncryptionLevel");
          MibMap mm = ama.get(set);
          // "none", compared case-insensitively, means unencrypted, and any other non-null value
          // means encrypted. A missing value also counts as unencrypted for video, unlike the
          // exception path, which marks video encrypted.
          String szEncryptionLevel = (String) mm.get("mpVideoEncryptionLevel");
          if (szEncryptionLevel != null)
          {
              Boolean bIsEncrypted = !szEncryptionLevel.equalsIgnoreCase("none");
              mapEncryptionLevelsByChannel.put("video", bIsEncrypted);
          }
          else
          {
             Trace.logInfo("mpuPluginToolInterface", "getEncryptionLevelsByChannel: Failed To Get Video Encryption Level, setting No Encryption");
             mapEncryptionLevelsByChannel.put("video", Boolean.FALSE);
          }          

          // The virtual media level follows the same rule as video: "none" means unencrypted, any
          // other value means encrypted, and a missing value means unencrypted.
          szEncryptionLevel = (String) mm.get("mpVirtualMediaEncryptionLevel");
          if (szEncryptionLevel != null)
          {
              Boolean bIsEncrypted = !szEncryptionLevel.equalsIgnoreCase("none");
              mapEncryptionLevelsByChannel.put("virtualMedia", bIsEncrypted);
          }
          else
          {
             Trace.logInfo("mpuPluginToolInterface", "getEncryptionLevelsByChannel: Failed To Get VM Encryption Level, setting No Encryption");
             mapEncryptionLevelsByChannel.put("virtualMedia", Boolean.FALSE);
          }          
      }
      catch (Exception ex)
      {
           Trace.logError("mpuPluginToolInterface", "getEncryptionLevelsByChannel: Failed To Get Encryption States", ex);
           mapEncryptionLevelsByChannel.put("video", Boolean.TRUE);
           mapEncryptionLevelsByChannel.put("virtualMedia", Boolean.FALSE);
      }
      
      return mapEncryptionLevelsByChannel;
    }
    

    //Local Class Variables
    private final String TRACE_CONTEXT = "mpuPluginToolInterface";
    private MpuPlugAddOn m_addOnObject;
    /**
     * This value is returned unchanged as "UMGPassthroughUMIQIp" in both HTML5 viewer replies.
     */
    private final String DUMMY_UMIQ_IP = "10.15.19.8";
}
