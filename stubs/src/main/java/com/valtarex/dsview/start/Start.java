/* Stand-in for the host (not shipped with this project): the start example. It loads the plug-in from its jar,
   sets it up on the in-memory host, starts it, discovers the simulated appliance and prints the unit. */
package com.valtarex.dsview.start;

import com.valtarex.dsview.external.nmmapi.InMemoryHost;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Start
{
    /** @param args the plug-in jar, optionally the appliance's address (default 127.0.0.2) */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: Start <plug-in jar> [appliance address]");
            System.exit(2);
        }
        InMemoryHost host = new InMemoryHost();

        // The plug-in's classes and resources come from its jar; only the host API is shared.
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                Start.class.getClassLoader())
        {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                synchronized (getClassLoadingLock(name))
                {
                    Class c = findLoadedClass(name);
                    if (c == null && !name.startsWith("com.valtarex.dsview."))
                    {
                        try
                        {
                            c = findClass(name);
                        }
                        catch (ClassNotFoundException e)
                        {
                            // not in the jar: from the host's class path
                        }
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }

            public URL getResource(String name)
            {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
        Thread.currentThread().setContextClassLoader(loader);
        NmmAddOnInterface addOn = (NmmAddOnInterface) loader.loadClass("com.valtarex.mpuPlugin.MpuPlugAddOn")
                .getDeclaredConstructor().newInstance();

        Map setupMap = new HashMap();
        setupMap.put("dsviewInterface", host);
        addOn.setup(setupMap);
        System.out.println("start: " + addOn.getNmmManagementInterface().start());

        Map entityMap = new HashMap();
        entityMap.put("AvctClassification", "avctUnit");
        entityMap.put("AvctAddress", args.length > 1 ? args[1] : "127.0.0.2");
        List units = addOn.getConfigManagementInterface().discovery(entityMap, new HashMap());
        for (Iterator it = units.iterator(); it.hasNext();)
        {
            System.out.println("unit: " + it.next());
        }
    }
}
