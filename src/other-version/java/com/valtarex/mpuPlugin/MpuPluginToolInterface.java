/*
 * Plugs a management add-on into a host's tool framework. It reports which tools an appliance or
 * target offers and answers pre-authorization setup requests for viewer sessions. For setup,
 * performToolSetup works out whether the session is serial and makes a key pair.
 * generateAdsapCertificate then puts the session attributes and connection path into a certificate
 * signed with that pair. That certificate goes over a pooled connection to the appliance, and the
 * reply's status, user and session-state bits become the response. It then adds per-channel ports
 * and encryption flags, read from the unit and from a MIB query on a separate appliance session.
 * The only shared state is the add-on object given to the constructor, which supplies the utility
 * service.
 */
package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MpuPluginToolInterface implements ToolInterface
{
   /**
    * Appends one line to a fixed file, opening and closing the writer on every call so each
    * message is flushed at once. Any failure, including one in close when the writer was never
    * created, is swallowed.
    */
   private void debug(String message)
   {
      FileWriter fw = null;
      try
      {
         fw = new FileWriter("/home/pluginuser/plugin.out", true);
         fw.write(message+"\n");
      }
      catch (Exception e)
      {
      }
      finally
      {
         try
         {
            fw.close();
         }
         catch (Exception e)
         {
         }
      }
   }

   
   /**
    * Logs each list element on its own indented line after a header line. Iteration errors are
    * logged once and stop the dump.
    */
   private void debugList(String prefix, java.util.List list)
   {
      debug(prefix+":");
      if (list==null) 
      {
         debug("NULL List!");
         return;
      }
      try
      {
         java.util.Iterator iter = list.iterator();
         while (iter.hasNext())
         {
            Object obj = iter.next();
            // An element whose toString throws is retried: a Map element is dumped entry by entry
            // through debugMap, and anything else is logged with the exception and its class name.
            try
            {
               debug("  "+obj);
            }
            catch (Throwable e)
            {
            try
                  {
                if (obj instanceof Map)
                   {
                      debugMap("   ", (Map)obj);
                   }
                   else
                   {
                      debug("  ERROR GETTING VALUE: "+e+" "+obj.getClass().getName());
                   }
                  }
                  catch (Exception ex)
                  {            
                   debug("  ERROR GETTING VALUE: "+ex);
                  }
            }
         }
      }
      catch (Throwable e)
      {
         debug("  ERROR ITERATING LIST!: "+e);
      }
   }
   
   
   /**
    * Logs a map one "key -> value" line per entry after a header line. A null map logs a marker
    * and returns.
    */
   private void debugMap(String prefix, java.util.Map map)
   {
      debug(prefix+":");

      if (map==null) 
      {
         debug("NULL MAP!");
         return;
      }
      
      try
      {
         Map.Entry entry;
         java.util.Iterator iter = map.entrySet().iterator();
         while (iter.hasNext())
         {
            entry = (java.util.Map.Entry) iter.next();
            try
            {
               debug("  "+entry.getKey()+" -> "+entry.getValue());
            }
            catch (Throwable e)
            {
            // When printing a value throws, the fallback logs the value's class, and for a List
            // value its size too, for example "java.util.ArrayList 3".
            try
                  {
                   debug("  "+entry.getKey()+" -> "+"ERROR GETTING VALUE: "+e+" "+entry.getValue().getClass().getName()+" "+((entry.getValue() instanceof List) ? (Object)Integer.valueOf(((List)entry.getValue()).size()) : ""));
                  }
                  catch (Exception ex)
                  {
                        debug("  ERROR GETTING KEY/VALUE: "+ex);
                  }
            }
         }
      }
      catch (Throwable e)
      {
         debug("  ERROR ITERATING MAP!: "+e);
      }
   }
   
   private final String TRACE_CONTEXT = "mpuPluginToolInterface";
   
   /**
    * Set once by the constructor. performToolSetup uses it to reach the utility service that
    * generates key pairs.
    */
   private MpuPlugAddOn m_addOnObject = null;
   
   public MpuPluginToolInterface(MpuPlugAddOn addOnObject)
   {
      m_addOnObject = addOnObject;
   }
   
   /**
    * Accepts every tool type. entityMap must hold an "AvctName" entry, since the trace line calls
    * toString on it.
    */
   public boolean isToolSupported(String szToolType, Map entityMap)
      throws DSViewException
   {
      Trace.logInfo(TRACE_CONTEXT, "isToolSupported called with "+szToolType+" for unit "+entityMap.get("AvctName").toString());
      return true;
   }

   /**
    * Accepts every tool type for every controller and target pair, and only traces the call.
    */
   public boolean isToolSupportedByTarget(String szToolType, Map controllerMap, Map targetMap, Map paramMap)
      throws DSViewException
   {
      Trace.logInfo(TRACE_CONTEXT, "isToolSupportedByTarget called with "+szToolType);
      return true;
   }
   
   /**
    * Builds the reply map for a pre-authorization setup request. Any other request gets back an
    * empty map.
    */
   public Map performToolSetup(Map controllerMap, Map targetMap, Map propertiesMap)
   {
      /* Check if Serial Session and Put to CmdReqParams */
      boolean isSerialSession = false;
      // isSerialSession is computed before the classification check because the request map's
      // session type is overwritten below, and the channel choice further down uses it too.
      boolean hasKvmConnection = false;

      /* Get List of Connections */
      java.util.List conns = (java.util.List)targetMap.get("AvctAConnections");
      // An avctSerial connection makes the whole session serial, unless the target also has an
      // avctKvm connection.
      if (conns != null)
      {
         java.util.Iterator iter = conns.iterator();
         while (iter.hasNext())
         {
            Map conn = (Map)iter.next();
            String szConnType = (String)conn.get("AvctType");
            if (szConnType != null)
            {
               if (szConnType.equals("avctSerial"))
                  isSerialSession = true;
               else if (szConnType.equals("avctKvm"))
                  hasKvmConnection = true;
            }
         }
      }
      if (hasKvmConnection)
         isSerialSession = false;
      // The type is written back into propertiesMap before anything reads it. Certificate
      // generation and the reply's AvctType therefore both see avctSerial, whatever type the
      // caller sent to a target without a KVM connection.
      if (isSerialSession == true)
      {
            propertiesMap.put("avctToolSessionType","avctSerial");
      }
   
      /* Now, proceed with Reply */
      Trace.logInfo(TRACE_CONTEXT, "Entered method: performToolSetup");
      
      Map response = new java.util.HashMap();
      
      // The request is handled only when both the classification and the setup kind match.
      // Otherwise nothing below runs.
      if( "avctToolSetup".equals(propertiesMap.get("AvctClassification")) )
      {
         if( "avctToolSetupPreAuth".equals(propertiesMap.get("avctToolSetup")) )
         {
            Trace.logInfo(TRACE_CONTEXT, "performToolSetup: mode = " + (String) propertiesMap.get("avctToolSessionMode"));
            Trace.logInfo(TRACE_CONTEXT, "performToolSetup: type = " + (String) propertiesMap.get("avctToolSessionType"));
            Trace.logInfo(TRACE_CONTEXT, "performToolSetup: user = " + (String) propertiesMap.get("avctToolSetupUser"));
            Trace.logInfo(TRACE_CONTEXT, "performToolSetup: preemption = " + propertiesMap.get("avctToolSetupPreemption"));
            Trace.logInfo(TRACE_CONTEXT, "performToolSetup: rights = " + (String) propertiesMap.get("avctToolSetupRights"));
            
            response.put("AvctClassification", "avctToolSetupReply");
            
            Adsap2Key key = null;
            Adsap2Client client = null;
            
            Trace.logInfo(TRACE_CONTEXT, "performToolSetup: mode=" + (String) propertiesMap.get("avctToolSessionMode") + " type=" + (String) propertiesMap.get("avctToolSessionType"));

            // Built outside the try, so a failure here is not caught by the pre-authorization
            // handler below.
            Unit targetUnit = new Unit(null, targetMap);
            
            try
            {
               // The controller unit is used only for its OID. That OID selects the stored
               // certificate and private key that identify this side to the appliance.
               Unit unit = new Unit(controllerMap);
               String szTarget = (String)controllerMap.get("AvctAddress");
                com.valtarex.dsview.external.nmmapi.UtilityService utilService = m_addOnObject.getDSViewInterface().getUtilityService();
                // This key pair is the one the certificate is signed with, and both go back in the
                // reply, so the caller can present the certificate with its matching private key.
                KeyPair keyPair = utilService.generateKeyPair();
                X509Certificate x509SystemCert = generateAdsapCertificate(keyPair,targetUnit,propertiesMap, conns);
               Trace.logInfo(TRACE_CONTEXT, "performToolSetup: Generated certificate "+x509SystemCert.toString());
               Long unitOid = new Long(unit.getOid());

               DSViewCertHelper certHelper = new DSViewCertHelper();
               X509Certificate x509SystemDSViewCert = certHelper.getDSViewCertificate(unitOid);
               PrivateKey dsviewSystemPrivateKey = certHelper.getDSViewPrivateKey(unitOid);

               // The key pairs the controller address with the stored private key and certificate
               // and the appliance certificate. It names the pooled connection to borrow, and the
               // finally block hands the client back under the same key.
               key = new Adsap2Key(szTarget, dsviewSystemPrivateKey,x509SystemDSViewCert, PluginAsmpConnection.getApplianceCert(controllerMap));
               
               client = (Adsap2Client) Adsap2ConnectionPool.getInstance().borrowObject(key);
               
               // Everything from here to the channel section depends on this reply. If the
               // certificate build, the borrow or this call throws, the response keeps only its
               // classification and the channel map, with no status, type or certificate.
               Adsap2PreauthorizeReply reply = client.preAuthorize(x509SystemCert); //Send Preauth Cert
               int nStatus = reply.getStatus();
               Trace.logInfo(TRACE_CONTEXT,"performToolSetup:Got PreAuthStatus: "+nStatus+" Msg: "+reply); 
               
               // Only the listed codes have their own status. For example, 263 gives
               // "avctUpgrading", while 1 or any other unlisted code gives "avctUnavailable".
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
                  case 264:
                        response.put("avctSessionStatus", "avctTooManySession");
                     break;
                  case 263:
                        response.put("avctSessionStatus", "avctUpgrading");
                     break;
                  default:
                        response.put("avctSessionStatus", "avctUnavailable");
                     break;
               }
               
               // Case is ignored when matching. Any type other than VM or serial, including a
               // missing native match, is reported as "avctKvm".
               String type = (String) propertiesMap.get("avctToolSessionType");
                  if(type.equalsIgnoreCase("avctVm"))
                     response.put("AvctType", "avctVm");
                  else if(type.equalsIgnoreCase("avctSerial"))
                     response.put("AvctType", "avctSerial");
                  else
                  response.put("AvctType", "avctKvm");
               
               response.put("avctToolSetupReplyCert", x509SystemCert);
               response.put("avctToolSetupReplyKeyPair", keyPair);
   
               // If the reply cannot supply a preemption level, 1 is used. A missing user name
               // likewise becomes an empty string.
               try
               {
                  response.put("AvctPreemptionLevel", new Integer(reply.getPreemptionLevel()));
               }
               catch(Exception ex)
               {
                     response.put("AvctPreemptionLevel", new Integer(1));
               }
               
               try
               {
                  response.put("AvctUser", reply.getUsername());
               }
               catch(Exception ex)
               {
                  response.put("AvctUser", "");
               }
               
               try
               {
                  // Bit 0 set means not shareable, and bit 1 set means not stealthable. For
                  // example, state 2 gives shareable true and stealthable false. If reading the
                  // state throws, both keys are left out.
                  int nSessionState = reply.getSessionState();
                  if((nSessionState & 1) == 0)
                  {
                     response.put("avctSessionShareable", new Boolean(true));
                  }
                  else
                  {
                     response.put("avctSessionShareable", new Boolean(false));
                  }
                  
                  if((nSessionState & 2) == 0)
                  {
                     response.put("avctSessionStealthable", new Boolean(true));
                  }
                  else
                  {
                     response.put("avctSessionStealthable", new Boolean(false));
                  }
               }
               catch(Exception ex)
               {
               }
               
            }
            catch (Exception ex)
            {
               Trace.logError(TRACE_CONTEXT, "performToolSetup: Adsap Exception", ex);
            }
            finally
            {
               // The client is returned only if the key was built. If the borrow itself failed,
               // client is still null when it is returned.
               if (key!=null)
               {
                  try
                  {
                     Adsap2ConnectionPool.getInstance().returnObject(key, client);
                  }
                  catch (Exception e)
                  {
                  }
               }
            }
            
            Map channels = new java.util.HashMap();
            Map channelKM = new java.util.HashMap();
            Map channelVideo = new java.util.HashMap();
            Map channelVM = new java.util.HashMap();
            Map channelSerial = new java.util.HashMap();
            
            /* Decide Whether to Use Serial or KVM Channels */
            if (isSerialSession == true)
            {
               channelSerial.put("avctSessionChannelPort", new Integer(22));
                  channelSerial.put("avctSessionChannelEncrypted", Boolean.TRUE);
               channels.put("avctSessionChannelSerial", channelSerial);
            }
            else
            {
               // The KVM branch takes ports from the controller unit's NMM ids and encryption
               // flags from the appliance's MIB.
               PluginAsmpConnection conn = new PluginAsmpConnection();
               try
               {
               /* Try to Get Real Settings */
                  Unit unit = new Unit(controllerMap);
                  Nmm nmm = null;
               
                  nmm = unit.getNmm();
                  channelKM.put("avctSessionChannelPort", new Integer(nmm.getId("kmPort")));
                  channelKM.put("avctSessionChannelEncrypted", Boolean.TRUE);
                Map eMap = null;
                  
                  // The connection must be open before getEncryptionLevelsByChannel runs, because
                  // that method reads its session. That method catches its own errors, so the
                  // fallback below is reached only through unit, NMM, port or connection failures.
                  conn.openConnection(controllerMap);
                  eMap = getEncryptionLevelsByChannel(conn);
                  conn.closeConnection();
                  
                  channelVideo.put("avctSessionChannelPort", new Integer(nmm.getId("videoPort")));
                  channelVideo.put("avctSessionChannelEncrypted", eMap.get("video"));
                  channelVM.put("avctSessionChannelPort", new Integer(nmm.getId("vmPort")));
                  channelVM.put("avctSessionChannelEncrypted", eMap.get("virtualMedia"));
               }
               catch(Exception ex)
               {
               /* Fall Back to Defaults */
                  channelKM.put("avctSessionChannelPort", new Integer(2068));
                  channelKM.put("avctSessionChannelEncrypted", Boolean.TRUE);
                  channelVideo.put("avctSessionChannelPort", new Integer(2068));
                  channelVideo.put("avctSessionChannelEncrypted", Boolean.TRUE);
                  channelVM.put("avctSessionChannelPort", new Integer(2068));
                  channelVM.put("avctSessionChannelEncrypted", Boolean.FALSE);
                  Trace.logError(TRACE_CONTEXT, "performToolSetup: Failed To Get Encryption States - setting TRUE", ex);
               }
               finally
               {
                  // Closed again here so the session is released even when an earlier step threw
                  // before the close above.
                  try
                   {
                     conn.closeConnection();
                  }
                  catch (Exception ex2) {}
               }
               channels.put("avctSessionChannelKM", channelKM);
               channels.put("avctSessionChannelVideo", channelVideo);
               channels.put("avctSessionChannelVirtualMedia", channelVM);
            }

            response.put("avctSessionChannel",channels);
         }
       }
      
      return response;
   }
   
   /**
    * Builds a certificate whose extensions carry the session settings and the ids along the path
    * from the appliance to the target. It is signed with the pair's own private key, and its
    * subject is the escaped requesting user. It throws the declared exception when none of the
    * target's user-side mappings matches a connection in connectionsList.
    */
   private X509Certificate generateAdsapCertificate(KeyPair keyPair, Unit targetUnit, Map propertiesMap, java.util.List connectionsList)
      throws DSViewException
   {     
      HashMap map = new HashMap();
      
      // set the preemption level
      map.put("1.3.6.1.4.1.10418.6.1.2", ""+propertiesMap.get("avctToolSetupPreemption"));
      // Mode names are compared ignoring case. Any unlisted or unmatched mode stays "NORMAL", and
      // some pairs share a value, such as avctShare and avctShareNonExclusive both giving "SHARE".
      // A null mode throws here.
      String szMode = "NORMAL";
      String mode = (String) propertiesMap.get("avctToolSessionMode");
      if(mode.equalsIgnoreCase("avctStealth"))
         szMode = "STEALTH";
      else if (mode.equalsIgnoreCase("avctScan"))
         szMode = "SCAN";
      else if (mode.equalsIgnoreCase("avctExclusive"))
         szMode = "EXCLUSIVE";
      else if (mode.equalsIgnoreCase("avctPreemptNonExclusive"))
         szMode = "PREEMPT";
      else if (mode.equalsIgnoreCase("avctPreemptExclusive"))
         szMode = "PREEMPT_EXCLUSIVE";
      else if (mode.equalsIgnoreCase("avctShare"))
         szMode = "SHARE";
      else if (mode.equalsIgnoreCase("avctShareNonExclusive"))
         szMode = "SHARE";
      else if (mode.equalsIgnoreCase("avctPassive"))
         szMode = "PASSIVE";
      else if (mode.equalsIgnoreCase("avctSharePassiveNonExclusive"))
         szMode = "PASSIVE";
      else if (mode.equalsIgnoreCase("avctPassiveShare"))
         szMode = "SHARE_PASSIVE";
      else if (mode.equalsIgnoreCase("avctForceShare"))
         szMode = "SHARE_FORCE";
      else if (mode.equalsIgnoreCase("avctPassiveForceShare"))
         szMode = "SHARE_PASSIVE_FORCE";
      // set the session mode
      map.put("1.3.6.1.4.1.10418.6.1.3", szMode);
      
      // set the timeout
      map.put("1.3.6.1.4.1.10418.6.1.4", "300");
      // set the user role
      String rights = (String) propertiesMap.get("avctToolSetupRights");
      // Only the two admin rights change the role. Every other rights value gives "USER".
      String szRole = "USER";
      if(rights.equalsIgnoreCase("avctRightControllerAdmin"))
         szRole = "APPLIANCE ADMIN";
      else if (rights.equalsIgnoreCase("avctRightUserAdmin"))
         szRole = "USER ADMIN";
      
      map.put("1.3.6.1.4.1.10418.6.1.5", szRole);
      
      // set the session type
      String type = (String) propertiesMap.get("avctToolSessionType");
      // A native session adds no type extension at all. Other types map as listed, so "avctKvm"
      // gives "VIDEO", and an unrecognized type is written as "NATIVE".
      if( !type.equalsIgnoreCase("avctNative") )
      {
         String szType = "NATIVE";
         if(type.equalsIgnoreCase("avctSerial"))
            szType = "SERIAL";
         else if (type.equalsIgnoreCase("avctKvm"))
         {
            szType = "VIDEO";
         }
         else if (type.equalsIgnoreCase("avctVm"))
            szType = "VIRTUAL_MEDIA";
         
         map.put("1.3.6.1.4.1.10418.6.1.6", szType);
      }
      
      // set the target path information
      List<UnitConnection> unitConnections = targetUnit.getUserSideUnitMappings();

      UnitConnection targetConnection = null;
      Map aconn;

      // The labeled break leaves both loops at the first mapping, in getUserSideUnitMappings
      // order, whose AvctOid equals that of any entry in connectionsList. connectionsList must be
      // non-null here.
      loop1:

      for (UnitConnection uc : unitConnections)
      {
         for (Iterator<Map> iter = connectionsList.iterator(); iter.hasNext();)
         {
            aconn = iter.next();
            if (aconn.get("AvctOid").equals(uc.getEntityMap().get("AvctOid")))
            {
               targetConnection = uc;
               break loop1;
            }
         }
      }
      if (targetConnection == null)
      {
         String szErrMsg = "Unable to find connection for the target " + targetUnit.getName();
         Trace.logInfo(TRACE_CONTEXT, "generateAdsapCertificate: " + szErrMsg);

         throw new DSViewException(szErrMsg);
      }

      // When the unit on the user side of the target link is not itself an appliance, the first
      // mapping of that unit is placed before the target link. The path then has two hops, from
      // the appliance through the intermediate unit to the target.
      Unit userSideUnit = targetConnection.getUserSideUnit();
      ConnectionPath connectionPath = new ConnectionPath(targetConnection);
      if (!userSideUnit.isAppliance())
      {
         unitConnections = userSideUnit.getUserSideUnitMappings();

         if (userSideUnit != null && !unitConnections.isEmpty())
         {
            UnitConnection unitSideConnection = unitConnections.get(0);
            connectionPath = new ConnectionPath(unitSideConnection, targetConnection);
         }
      }
      // Path ids go into consecutive extension slots starting at 128. A connection whose id is
      // null or empty takes no slot, so a path whose ids are "A" and "" fills only slot 128.
      int nIdx = 128;
      
      for (Iterator pathIterator = connectionPath.iterator(); pathIterator.hasNext();)
      {
         UnitConnection uc = (UnitConnection) pathIterator.next();
   
         if (!uc.isConnectionIdNull())
         {
            String szId = uc.getConnectionId();
   
            if (szId != null && szId.length() > 0)
            {
                  map.put("1.3.6.1.4.1.10418.6.1."+nIdx, szId);
               nIdx++;
            }
         }
      }
      
      // Each space, '#', backslash, '+', ',', '"', '<', '>' or ';' in the user name gets a
      // backslash in front, so "ops,team" becomes "ops\,team" in the distinguished name.
      String escUserName = ((String)propertiesMap.get("avctToolSetupUser")).replaceAll("[ #\\\\+,\"<>;]", "\\\\$0");

      m_addOnObject.getDSViewInterface().getUtilityService();
      // The same key pair supplies both the subject public key and the signing key, so the
      // certificate is self-signed.
      X509Certificate cert = PKIHelper.generateSignedCertificate("CN=" + escUserName, keyPair, keyPair.getPrivate(), map, "SHA512WithRSA" );

      try
      {
         cert.checkValidity();
      }
      catch (Exception ex)
      {
         // validity problems are ignored
      }
      return cert;
   }
   
   /**
    * Compares the two OIDs as strings. Equal OIDs mean the entity is the appliance itself and get
    * the appliance tools; any other target gets tools from its connections. Both maps must hold
    * Long OIDs.
    */
   public java.util.List getToolList(Map applianceInfo, Map targetInfo)
   {
      java.util.List toolList = Collections.EMPTY_LIST;
   
      String applianceOid = ((Long) applianceInfo.get("AvctOid")).toString();
      String targetOid = ((Long) targetInfo.get("AvctOid")).toString();
      
      if (applianceOid.equals(targetOid))
      {
         toolList = getApplianceTools();
      }
      else
      {
         toolList = getTargetTools(targetInfo);
      }
      
      return toolList;
   }
   
   /**
    * Appliances get one tool entry, a deck redirection for the power-device tool.
    */
   private java.util.List getApplianceTools()
   {
      java.util.ArrayList toolList = new java.util.ArrayList();

      Map toolInfo1 = new HashMap();
      toolInfo1.put("AvctClassification", "avctNmmToolData");
      toolInfo1.put("avctToolRedirect", new DeckRedirection("managePowerDevicesTool"));
      toolInfo1.put("avctTool", "managePowerDevicesTool");
      toolList.add(toolInfo1);
      
      return toolList;
   }

   /**
    * Adds one viewer entry per connection, so a target with two KVM connections lists the KVM
    * viewer twice. Connections of other types or with no type add nothing, and a target with no
    * connection list gets an empty list.
    */
   private java.util.List getTargetTools(Map targetMap)
   {
      java.util.List viewerMaps = new java.util.ArrayList();
      Map kvmViewerMap;
      Map serialViewerMap;

      /* Get List of Connections */
      java.util.List conns = (java.util.List)targetMap.get("AvctAConnections");
      if (conns != null)
      {
         java.util.Iterator iter = conns.iterator();
         while (iter.hasNext())
         {
            Map conn = (Map)iter.next();
            String szConnType = (String)conn.get("AvctType");
            if (szConnType != null)
            {
               if (szConnType.equals("avctKvm"))
               {
                  kvmViewerMap = new java.util.HashMap();
                  kvmViewerMap.put("AvctClassification", "avctNmmToolData");
                  kvmViewerMap.put("avctToolRedirect", new AvctKvmRedirection());
                  kvmViewerMap.put("avctTool", "myViewer");
                  viewerMaps.add(kvmViewerMap);
               }
               else if (szConnType.equals("avctSerial"))
               {
                  serialViewerMap = new java.util.HashMap();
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
   
   /**
    * If the MIB read throws, video counts as encrypted and virtual media as not, as the caller's
    * fallback. A missing value counts as unencrypted. Any level other than "none", ignoring case,
    * counts as encrypted.
    */
   private Map getEncryptionLevelsByChannel(com.valtarex.mpuPlugin.network.PluginAsmpConnection conn)
   {
      // Both keys are always present in the returned map, holding Boolean values, so the caller
      // can use them as encryption flags without null checks.
      Map mapEncryptionLevelsByChannel = new HashMap();
      try
      {
         // Reads both encryption levels in a single MIB request over the already open session of
         // conn.
         AsmpMibAccess mibAccess = new AsmpMibAccess(conn.getAsmpSession());
         HashSet set = new HashSet();
         set.add("mpVideoEncryptionLevel");
         set.add("mpVirtualMediaEncryptionLevel");
         MibMap mibMap = mibAccess.get(set);
         
         /* Set Video Encryption Levels */
         String szEncryptionLevel = (String)mibMap.get("mpVideoEncryptionLevel");
         if (szEncryptionLevel != null)
         {
            // For example, "none" or "NONE" gives false, and any other level string gives true.
            Boolean bIsEncrypted = !szEncryptionLevel.equalsIgnoreCase("none");
            mapEncryptionLevelsByChannel.put("video", bIsEncrypted);
         }
         else
         {
            Trace.logInfo(TRACE_CONTEXT, "getEncryptionLevelsByChannel: Failed To Get Video Encryption Level, setting No Encryption");
            mapEncryptionLevelsByChannel.put("video", Boolean.FALSE);
         }

         /* Set VM Encryption Levels */
         szEncryptionLevel = (String)mibMap.get("mpVirtualMediaEncryptionLevel");
         if (szEncryptionLevel != null)
         {
            Boolean bIsEncrypted = !szEncryptionLevel.equalsIgnoreCase("none");
            mapEncryptionLevelsByChannel.put("virtualMedia", bIsEncrypted);
         }
         else
         {
            Trace.logInfo(TRACE_CONTEXT, "getEncryptionLevelsByChannel: Failed To Get VM Encryption Level, setting No Encryption");
            mapEncryptionLevelsByChannel.put("virtualMedia", Boolean.FALSE);
         }
      }
      catch(Exception ex)
      {
         Trace.logError(TRACE_CONTEXT, "getEncryptionLevelsByChannel: Failed To Get Encryption States", ex);
         mapEncryptionLevelsByChannel.put("video", Boolean.TRUE);
         mapEncryptionLevelsByChannel.put("virtualMedia", Boolean.FALSE);
      }
      return mapEncryptionLevelsByChannel;
   }
}
