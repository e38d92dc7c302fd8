/*
 * Entry point of a DSView NMM add-on: a static initializer loads two MIB definitions and the
 * global properties from classpath resources when the class loads, before any instance exists. The
 * host then calls setup with a map whose "dsviewInterface" entry is stored in a static field,
 * which other classes read through getDSViewInterface. setup also builds the resource and
 * repository handlers from that interface's services, points NmmService at the bundled NMM
 * directory and, when the class is loaded from a jar, registers each NMM XML file found there. The
 * getters hand out handlers that are built when the add-on is constructed, each holding a
 * reference back to it.
 */
package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.WebRequestInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginMibLoader;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.services.NmmService;
import com.valtarex.mpuPlugin.utils.PluginGlobalProperties;
import com.valtarex.mpuPlugin.utils.RepositoryHandler;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class MpuPlugAddOn implements NmmAddOnInterface
{
    /**
     * Static so other classes can reach the host interface without a reference to the add-on; it
     * is null until setup stores it, and each later setup call replaces it.
     */
    private static DSViewInterface m_dsview;
        
    /**
     * The handlers are built at construction with a reference to this add-on, so they exist before
     * setup has run.
     */
    private NmmManagementInterface m_NmmMgmt = new MpuPluginManagementInterface(this);
    private FaultManagementInterface m_FaultManagement = new MpuPluginFaultManagementInterface(this);
    private ConfigManagementInterface m_ConfigManagement = new MpuPluginConfigManagementInterface(this);
    private DialupManagementInterface m_dialupManagement = new MpuPluginDialupManagementInterface(this);
    private OperationInterface m_OperationInterface = new MpuPluginOperationInterface(this);
    private ToolInterface m_Viewer = new MpuPluginToolInterface(this);
    
    private WebRequestInterface m_webRequest;

    /**
     * Classpath prefix for the MIB, property and NMM resource paths used below.
     */
    public static String pluginBase = "com/valtarex/mpuPlugin/";
    
    /**
     * Runs once when the class loads. Failures are only logged, so the class still loads and setup
     * can run without MIBs or properties. The two try blocks are independent: a MIB failure does
     * not stop the properties from loading, but if the first MIB fails, the second is not
     * attempted.
     */
    static
    {
        try
        {
            
            PluginMibLoader.setMibPath(pluginBase + "mibs/");
            PluginMibLoader.loadMib("RFC1213-MIB.xml");
            PluginMibLoader.loadMib("MP-MIB.xml");
        }
        catch(IOException ioe)
        {
            Trace.logInfo("mpuPlugAddOn:static initializer", "got IOException when trying to load mibs");
        }
        
        try
        {
            // load the global property file
            PluginGlobalProperties.init(pluginBase + "properties/", "mpuPlugin.properties");
        }
        catch (IOException ioe)
        {
            Trace.logInfo("mpuPlugAddOn:static initializer", "got IOException when trying to PluginGlobalProperties");
        }
    }
    
    public void setup(Map m) throws DSViewException
    {
        // A missing key gives null and a DSViewException with no message, and it also clears any
        // interface stored by an earlier call.
        m_dsview = (DSViewInterface) m.get("dsviewInterface");

        if (m_dsview == null)
        {
            throw new DSViewException();
        }
        
        // These handlers are created before NMM loading, so they stay in place even if setup fails
        // afterwards.
        ResourceHandler.createHandler(m_dsview.getUtilityService());
        RepositoryHandler.createHandler(m_dsview.getRepositoryService());

        try
        {
            NmmService ns = NmmService.getInstance();
            
            ns.setBaseDirectory(pluginBase + "xml/nmms/");
            
            // Finds this class's own .class resource to tell whether the plugin runs from a jar.
            // NMMs are scanned and registered only in the jar case.
            URL dirURL = Thread.currentThread().getContextClassLoader().getResource(
                    this.getClass().getName().replace(".", "/") + ".class");
            
            // when running from a jar, register every NMM found under the nmms directory
            if (dirURL.getProtocol().equals("jar"))
            {
                String path = pluginBase + "xml/nmms/";
                // take the "file:" URI before the "!" separator as a file path, escapes decoded
                String jarPath = new File(URI.create(dirURL.getPath().substring(0, dirURL.getPath().indexOf("!")))).getPath();
                // For example, "file:/opt/my%20p.jar!/com/..." gives "/opt/my p.jar".
                try (JarFile jar = new JarFile(jarPath))
                {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements())
                    {
                        // Each entry under the NMM directory is cut down to its first path
                        // segment. For example, ".../xml/nmms/a.xml" gives "a.xml", which is
                        // registered. ".../xml/nmms/sub/b.xml" gives "sub", and the directory
                        // entry itself gives "". Neither ends with ".xml", so both are skipped.
                        String name = entries.nextElement().getName();
                        if (name.startsWith(path))
                        {
                            String entry = name.substring(path.length());
                            int checkSubdir = entry.indexOf("/");
                            if (checkSubdir >= 0)
                            {
                                entry = entry.substring(0, checkSubdir);
                            }
                            if (entry.endsWith(".xml"))
                            {
                                ns.addNmm(entry); 
                            }
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
           // Either failure aborts setup with a DSViewException, so the host sees the add-on as
           // not set up.
           Trace.logInfo("mpuPlugAddOn:static initializer", "got IOException when trying to load nmms");
           throw new DSViewException("Unable to load all internal NMMs");
        }
        catch (NmmOperationException noe)
        {
            Trace.logInfo("mpuPlugAddOn:static initializer", "got IOException when trying to load nmms");
            throw new DSViewException("Unable to load all internal NMMs"); 
        }
    }

    /**
     * Returns null before setup has stored an interface, or after a setup call whose map lacked
     * the entry.
     */
    public static DSViewInterface getDSViewInterface()
    {
        return m_dsview;
    }
   
    public FaultManagementInterface getFaultManagementInterface()
        throws DSViewException
    {
        return m_FaultManagement;
    }
    
    public ConfigManagementInterface getConfigManagementInterface()
    throws DSViewException
    {
        return m_ConfigManagement;
    }

    public DialupManagementInterface getDialupManagementInterface()
    throws DSViewException
    {
        return m_dialupManagement;
    }
    
    public OperationInterface getOperationInterface() throws DSViewException
    {
        return m_OperationInterface;
    }

    public ToolInterface getToolInterface() throws DSViewException
    {
        return m_Viewer;
    }
    
    public NmmManagementInterface getNmmManagementInterface()
        throws DSViewException
    {
        return m_NmmMgmt;
    }
    
    public WebRequestInterface getWebRequestInterface()
        throws DSViewException
    {
        return m_webRequest;
    }
}
