/*
 * Loads XML panel descriptions from the classpath and keeps them in a static registry keyed by
 * each root element's name attribute. loadXmlPanel resolves the file under the panels resource
 * folder. loadFile parses it and, when the root tag is panel, builds a PanelDefinition whose
 * constructor maps field properties to data names and turns beans elements into nested
 * definitions. A panel must be loaded before getPanelDefinition can return it, and a lookup of an
 * unloaded name returns null.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.XmlHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PanelDefinition 
{	
	//===================================================================
	//|   Constants                                                 
	//===================================================================		
	private static final String PANEL_PATH = "com/valtarex/mpuPlugin/panels/";
	/**
	 * Writable registry that loadFile stores into; m_panels is a read-only view of this same map,
	 * so later loads show through getPanelDefinition.
	 */
	private static final Map m_Rpanels;
	private static final Map m_panels;	

	static
	{
		Map panels = new HashMap();
		m_Rpanels = panels;
		m_panels = Collections.unmodifiableMap(panels);
	}
	
	public static void loadXmlPanel(String formid)
	{
		// The id is accepted with or without the extension, so powerDeviceInputFeeds and
		// powerDeviceInputFeeds.xml resolve to the same resource.
		if (! formid.endsWith(".xml"))
		{
			formid += ".xml";
		}
		
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(PANEL_PATH + formid);
		loadFile(m_Rpanels, formid, is);
	}	
	
	static private void loadFile(Map panels, String file, InputStream is) 
	{	    
	    Document doc = null;
    	InputStreamReader isr = null;
    	// A missing resource gives a null stream, so building the reader fails here as well. Any
    	// read or parse error is logged and nothing is registered.
    	try 
	    {
	    	isr = new InputStreamReader(is);
	    	doc = XmlHelper.readDocument(isr);
	    } 
	    catch (Exception ex) 
	    {
	        //File missing or unreadable - exit gracefully
    		Trace.logError("Load file:<clinit>", "Error Reading File: " + file);	
    		return;
	    }
	    finally
	    {
	    	try
	    	{
	    		isr.close();
	    	}
	    	catch (Exception ex)
	        {
	        }
	    }
	    
	    Element rootElem = doc.getDocumentElement();
	    
	    // The registry key is the name attribute, not the file name, so loading a second file with
	    // the same name replaces the first entry.
	    if (rootElem.getTagName().equals("panel")) 
	    {
	    	String szName = rootElem.getAttribute("name");
	    	ArrayList attributes = new ArrayList();
            panels.put(szName, new PanelDefinition(szName, rootElem));
	    }
	    else
	    {
	    	Trace.logError("PanelDefinition:<clinit>", "Error Invalid Root Tag Detected: " + rootElem.getTagName());
	    }
	}	
	
 	public static PanelDefinition getPanelDefinition(String szName)
 	{
 		return (PanelDefinition)m_panels.get(szName);
 	}
 	
 	//===================================================================
 	//|   Class Definition                                                  
 	//===================================================================	 		
 	private PanelDefinition(String name, Element config)
	{
		m_name = name;
		// Linked maps keep fields and beans in document order for callers that iterate them.
		HashMap fields = new LinkedHashMap();
		HashMap beans = new LinkedHashMap();
				
		//Find All Child Elements
	    NodeList children = config.getChildNodes();
	    // Only element children are used, and text and comment nodes are skipped. If a property
	    // repeats, the value from its last occurrence is kept.
	    for(int n = 0; n < children.getLength(); n ++) 
	    {
	        Node node = children.item(n);
	        if(node instanceof Element) 
		    {
	        	Element e = (Element)node;
	        	if (e.getTagName().equals("field"))
        		{
	        		fields.put(e.getAttribute("property"), e.getAttribute("dataName"));
	        	}
	        	else if (e.getTagName().equals("beans"))
	        	{
	        		// A beans element becomes a nested definition that reuses the parent's name
	        		// and is keyed by its own property attribute.
	        		beans.put(e.getAttribute("property"), new PanelDefinition(name, e));
	        	}
	        	else
        		{
	        		Trace.logError("AmpDefinition:<init>", "Error Invalid Tag Detected: " + e.getTagName());
        		}
		    }
	    }
	    
	    m_fields = Collections.unmodifiableMap(fields);
	    m_beans = Collections.unmodifiableMap(beans);    
	}	 	
	 	
 	//===================================================================
 	//|  Properties                                                  
 	//===================================================================	 		
 	public String getName() 
 	{
 		return m_name;
 	}	
 	
 	public Map getFields() 
 	{
 		return m_fields;
 	}	
 	
 	public Map getBeans() 
 	{
 		return m_beans;
 	}
 	
 	//===================================================================
 	//|  Class Private Variables                                                  
 	//===================================================================		
 	private String m_name;
 	private Map m_fields;
 	private Map m_beans;
}
