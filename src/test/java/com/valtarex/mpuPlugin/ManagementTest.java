/*
 * Drives the plug-in's management lifecycle and checks each state change in three ways: the reply
 * map, the status query, and whether the host still delivers traps. The last test packs the
 * compiled main classes into a temporary jar. It runs the start program on that jar in a separate
 * JVM and checks that setup finds the appliance.
 */
package com.valtarex.mpuPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.start.Start;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/** Management jobs (start, stop, status, upgrade, consolidate) and the setup from a jar. */
public class ManagementTest extends PluginFixture
{
    @Test
    public void startListensToTrapsUntilStopped() throws Exception
    {
        NmmManagementInterface mgmt = addOn.getNmmManagementInterface();
        assertEquals("avctNmmActive", mgmt.start().get("AvctNmmOperationalStatus"));
        assertEquals("avctNmmActive", mgmt.getOperationalStatus().get("AvctNmmOperationalStatus"));
        // While the plug-in is active the host delivers the trap to one receiver; after stop it
        // reports zero, so stopping also ends trap delivery.
        assertEquals(1, host.deliverTrap(trap(new HashMap(), 1)));

        assertEquals("avctNmmInactive", mgmt.stop().get("AvctNmmOperationalStatus"));
        assertEquals("avctNmmInactive", mgmt.getOperationalStatus().get("AvctNmmOperationalStatus"));
        assertEquals(0, host.deliverTrap(trap(new HashMap(), 1)));
    }

    @Test
    public void stopBeforeStartIsInactive() throws Exception
    {
        // A new management interface that was never started must still answer inactive when
        // stopped.
        assertEquals("avctNmmInactive", new MpuPluginManagementInterface(addOn).stop().get("AvctNmmOperationalStatus"));
    }

    @Test
    public void upgradeMakesInactiveAndConsolidateHasNothing() throws Exception
    {
        NmmManagementInterface mgmt = addOn.getNmmManagementInterface();
        mgmt.start();
        try
        {
            // Upgrade is called on a started plug-in, so its reply and the following status query
            // show that upgrade leaves it inactive.
            assertEquals("avctNmmInactive", mgmt.upgrade(new HashMap()).get("AvctNmmOperationalStatus"));
            assertEquals("avctNmmInactive", mgmt.getOperationalStatus().get("AvctNmmOperationalStatus"));
            assertTrue(mgmt.consolidate(new HashMap()).isEmpty());
        }
        finally
        {
            // Stopping in finally leaves the shared add-on inactive for the next test even when an
            // assertion fails.
            mgmt.stop();
        }
    }

    /** The start example on a jar of the built classes: setup registers the NMMs found in the jar. */
    @Test
    public void startExampleDiscoversTheApplianceFromTheJar() throws Exception
    {
        // The directory the Start class was loaded from, holding the compiled main classes,
        // because the tests themselves run from classes rather than a jar.
        Path classes = Paths.get(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = File.createTempFile("mpuPlugin", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes))
        {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                // Entry names are made relative to that directory and use '/' whatever the
                // platform separator is, as jar entry names require.
                out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, out);
            }
        }
        List cmd = new ArrayList();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        // The child JVM's classpath is the new jar plus the locations of the three BouncyCastle
        // classes.
        cmd.add(jar + File.pathSeparator + location(BouncyCastleProvider.class) + File.pathSeparator
                + location(ContentInfo.class) + File.pathSeparator + location(PKCS10CertificationRequest.class));
        cmd.add(Start.class.getName());
        cmd.add(jar.toString());
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; error
        // output was merged into the same stream.
        process.getInputStream().transferTo(output);
        assertEquals(0, process.waitFor(), output.toString());
        // The output must show the discovered unit named with the appliance's sysName.
        assertTrue(output.toString().contains("AvctName=" + read("sysName")), output.toString());
    }

    private static String location(Class c) throws Exception
    {
        return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
