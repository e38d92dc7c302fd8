package com.valtarex.mpuPlugin.helpers;

import com.valtarex.protocols.snmp.Mib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the plug-in's MIB XML files from the class path into the protocol library's Mib.
 */
public class PluginMibLoader
{
    private static String s_szMibPath = "";

    /**
     * @param szMibPath class-path folder of the MIB files, ending with "/"
     */
    public static void setMibPath(String szMibPath)
    {
        s_szMibPath = szMibPath;
    }

    /**
     * @param szMibFile file name inside the MIB path, e.g. "MP-MIB.xml"
     */
    public static void loadMib(String szMibFile) throws IOException
    {
        InputStream is = PluginMibLoader.class.getClassLoader().getResourceAsStream(s_szMibPath + szMibFile);
        if (is == null)
        {
            throw new IOException("MIB not found: " + s_szMibPath + szMibFile);
        }
        try
        {
            Mib.load(is);
        }
        finally
        {
            is.close();
        }
    }
}
