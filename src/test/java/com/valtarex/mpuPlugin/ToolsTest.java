/*
 * Checks the plug-in's tool interface: which tools it offers for the appliance and for KVM and
 * serial targets, pre-authorised viewer sessions, and HTML5 viewer setup. Pre-authorisation needs
 * the certificate and key from enrollment, which enrolledUnit copies onto a fresh unit map. The
 * reply certificate's subject and extensions are compared with the request and the appliance's MIB
 * values. The reply's channel ports and encryption flags are checked the same way.
 */
package com.valtarex.mpuPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.redirection.DeckRedirection;
import com.valtarex.protocols.sim.SimulatedAppliance;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.jupiter.api.Test;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tool jobs: tool lists, supported tools, pre-authorised viewer sessions and the HTML5 viewers. */
public class ToolsTest extends PluginFixture
{
    private static ToolInterface tools() throws Exception
    {
        return addOn.getToolInterface();
    }

    private static String tool(List tools, int i)
    {
        // Each tool entry is a map whose "avctTool" value names the tool.
        return (String) ((Map) tools.get(i)).get("avctTool");
    }

    @Test
    public void toolListsAndSupportedTools() throws Exception
    {
        List applianceTools = tools().getToolList(unitMap(), unitMap());
        assertEquals(1, applianceTools.size());
        // With the appliance itself as target the list holds a single tool, and that tool comes
        // with a deck redirection.
        assertEquals("managePowerDevicesTool", tool(applianceTools, 0));
        assertTrue(((Map) applianceTools.get(0)).get("avctToolRedirect") instanceof DeckRedirection);

        List kvm = tools().getToolList(unitMap(), entity("AvctName", read("mpServerTableServerName[1]")));
        // The server in table row 1 gets the KVM viewer first, while the server in row 5 gets the
        // serial viewer.
        assertEquals("myViewer", tool(kvm, 0));
        // the server on the serial RIP of port 4
        List serial = tools().getToolList(unitMap(), entity("AvctName", read("mpServerTableServerName[5]")));
        assertEquals("mySerialViewer", tool(serial, 0));

        assertTrue(tools().isToolSupported("myViewer", unitMap()));
        assertTrue(tools().isToolSupportedByTarget("mySerialViewer", unitMap(), entity("AvctName", read("mpServerTableServerName[5]")), new HashMap()));
    }

    private static Map enrolledUnit() throws Exception
    {
        Map configMap = new HashMap();
        configMap.put("avctSecureMode", Boolean.TRUE);
        // Enrolling with avctSecureMode on returns the unit certificate and private key that
        // pre-authorised setups need on the unit map.
        Map certs = addOn.getConfigManagementInterface().enroll(unitMap(), configMap);
        // as the host stores them on the unit
        Map enrolled = unitMap();
        enrolled.put("AvctUnitCertificate", certs.get("AvctUnitCertificate"));
        enrolled.put("AvctUnitCertificatePrivateKey", certs.get("AvctUnitCertificatePrivateKey"));
        return enrolled;
    }

    private static Map preAuth(String user)
    {
        // Requests a shared KVM session for the given user at preemption level 2 with user-admin
        // rights; these values come back in the reply certificate.
        Map props = new HashMap();
        props.put("AvctClassification", "avctToolSetup");
        props.put("avctToolSetup", "avctToolSetupPreAuth");
        props.put("avctToolSessionMode", "avctShare");
        props.put("avctToolSessionType", "avctKvm");
        props.put("avctToolSetupUser", user);
        props.put("avctToolSetupPreemption", Integer.valueOf(2));
        props.put("avctToolSetupRights", "avctRightUserAdmin");
        return props;
    }

    private static String extension(X509Certificate cert, String oid)
    {
        // The extension value is an octet string wrapping a UTF-8 string, and both layers are
        // unwrapped to get the text.
        return DERUTF8String.getInstance(ASN1OctetString.getInstance(cert.getExtensionValue(oid)).getOctets()).getString();
    }

    @Test
    public void preAuthorisedKvmSession() throws Exception
    {
        Map enrolled = enrolledUnit();
        Map target = entity("AvctName", read("mpServerTableServerName[1]"));
        Map reply = tools().performToolSetup(enrolled, target, preAuth("alice"));

        assertEquals("avctNoError", reply.get("avctSessionStatus"));
        assertEquals("avctKvm", reply.get("AvctType"));
        X509Certificate cert = (X509Certificate) reply.get("avctToolSetupReplyCert");
        // The subject holds only the requested user name; the extensions carry preemption 2, share
        // mode, user-admin rights and video, and the last one holds the server's RIP id.
        assertEquals("CN=alice", cert.getSubjectX500Principal().getName());
        assertEquals("2", extension(cert, "1.3.6.1.4.1.10418.6.1.2"));
        assertEquals("SHARE", extension(cert, "1.3.6.1.4.1.10418.6.1.3"));
        assertEquals("USER ADMIN", extension(cert, "1.3.6.1.4.1.10418.6.1.5"));
        assertEquals("VIDEO", extension(cert, "1.3.6.1.4.1.10418.6.1.6"));
        assertEquals(read("mpServerTableRipId[1]"), extension(cert, "1.3.6.1.4.1.10418.6.1.128"));

        Map channels = (Map) reply.get("avctSessionChannel");
        Map video = (Map) channels.get("avctSessionChannelVideo");
        Map vm = (Map) channels.get("avctSessionChannelVirtualMedia");
        // Each channel uses the port expected here and is encrypted unless the appliance's
        // matching encryption level is "none".
        assertEquals(Integer.valueOf(2068), video.get("avctSessionChannelPort"));
        assertEquals(Boolean.valueOf(!"none".equals(read("mpVideoEncryptionLevel"))), video.get("avctSessionChannelEncrypted"));
        assertEquals(Integer.valueOf(2070), vm.get("avctSessionChannelPort"));
        assertEquals(Boolean.valueOf(!"none".equals(read("mpVirtualMediaEncryptionLevel"))), vm.get("avctSessionChannelEncrypted"));
    }

    /** A target with both a KVM and a serial connection keeps the KVM session asked for. */
    @Test
    public void preAuthorisedKvmSessionOnATargetWithASerialConnectionToo() throws Exception
    {
        Map target = entity("AvctName", read("mpServerTableServerName[1]"));
        ((List) target.get("AvctAConnections")).addAll((List) entity("AvctName", read("mpServerTableServerName[5]")).get("AvctAConnections"));
        Map reply = tools().performToolSetup(enrolledUnit(), target, preAuth("alice"));

        assertEquals("avctKvm", reply.get("AvctType"));
        // Both the certificate extension and the channel map must still describe a KVM video
        // session.
        assertEquals("VIDEO", extension((X509Certificate) reply.get("avctToolSetupReplyCert"), "1.3.6.1.4.1.10418.6.1.6"));
        assertTrue(((Map) reply.get("avctSessionChannel")).containsKey("avctSessionChannelVideo"));
    }

    @Test
    public void preAuthorisationRefusedByAnApplianceWithoutOurCertificate() throws Exception
    {
        Map enrolled = enrolledUnit();
        // the appliance lost the certificates (e.g. replaced, factory reset) and is in secure mode
        SimulatedAppliance.find(ADDRESS).reset();
        Map reply = tools().performToolSetup(enrolled, entity("AvctName", read("mpServerTableServerName[1]")), preAuth("alice"));
        assertEquals("avctUnavailable", reply.get("avctSessionStatus"));
    }

    @Test
    public void html5KvmAndSerialViewers() throws Exception
    {
        // HTML5 serial support is switched off, so the serial reply must say "false" while the KVM
        // reply follows mpApplianceHTML5ViewerSupport.
        setOnAppliance("mpApplianceHTML5SerialViewerSupport", "disabled");
        Map props = new HashMap();
        props.put("AvctClassification", "avctToolSetup");
        props.put("avctToolSetup", "HTML5KVMViewer");
        Map kvm = tools().performToolSetup(unitMap(), entity("AvctName", read("mpServerTableServerName[1]")), props);
        assertEquals("avctNoError", kvm.get("avctSessionStatus"));
        assertEquals("avctKvm", kvm.get("AvctType"));
        assertEquals(String.valueOf("enabled".equals(read("mpApplianceHTML5ViewerSupport"))), kvm.get("PluginSupportsHTML5Processing"));

        // The same props map is reused, and only the kind of setup changes.
        props.put("avctToolSetup", "HTML5SerialViewer");
        Map serial = tools().performToolSetup(unitMap(), entity("AvctName", read("mpServerTableServerName[5]")), props);
        assertEquals("avctSerial", serial.get("AvctType"));
        assertEquals("false", serial.get("PluginSupportsHTML5Processing"));
        Map channel = (Map) ((Map) serial.get("avctSessionChannel")).get("avctSessionChannelSerial");
        assertEquals(Integer.valueOf(4206), channel.get("avctSessionChannelPort"));
    }
}
