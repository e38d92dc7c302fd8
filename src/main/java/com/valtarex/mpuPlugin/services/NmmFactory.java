/*
 * NmmFactory loads Nmm objects from XML resources found through the context class loader under a
 * shared base path. createNmm finds the resource, checks that its name ends in ".xml", and passes
 * the open stream to createBuiltInNmm. createBuiltInNmm parses the stream into a DOM document,
 * using a custom entity resolver and error handler, and then has BuiltInNmmParser build the Nmm
 * from the root element. Failures are rethrown as NmmOperationException with error code 109 for
 * I/O errors and 107 for all other errors. The static basePath is read by both createNmm and the
 * entity resolver, so setBasePath must run before any load it should affect.
 */
package com.valtarex.mpuPlugin.services;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class NmmFactory
{
    private static final String TRACE_CONTEXT = "NmmFactory";
    private static final String CNAME = "NmmFactory";
    private static final Logger M_LOGGER = Logger.getLogger("dsview.sdk.nmmapi");

    /**
     * The base path is joined to names with no separator added, so it must end with one; for
     * example "mibs/" + "x.xml" gives "mibs/x.xml".
     */
    protected static String basePath = "mibs/";

    /**
     * The factory only has static methods and cannot be instantiated.
     */
    private NmmFactory()
    {
    }

    /**
     * Specify the base path for this factory class.
     *
     * @param path the base path
     */
    public static void setBasePath(String path)
    {
        // Only createNmm calls and entity lookups made after this change use the new path.
        basePath = path;
    }

    /**
     * Construct a Nmm object from a resource.  Only xml (*.xml) resources
     * are supported.
     *
     * @param filename the resource name relative to the base path
     */
    public static Nmm createNmm(String filename) throws NmmOperationException
    {
        Nmm nmm = null;

        // Looking up the URL first means a missing resource fails with the resource name in the
        // message.
        URL url = Thread.currentThread().getContextClassLoader().getResource(basePath + filename);
        if (url == null)
            throw new NmmOperationException("No such resource: " + filename);

        // The stream is opened before the extension check, so the finally block below closes it
        // even when the name is rejected.
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(basePath + filename);
        String sFile = url.toExternalForm();

        try
        {
            // The check is case-sensitive, so a name such as "a.XML" is rejected.
            if (filename.endsWith(".xml"))
            {
                // The full path is used only for logging; the parse reads from the already open
                // stream.
                nmm = createBuiltInNmm(basePath + filename, is);
            }
            else
            {
                Trace.logError(TRACE_CONTEXT, "Invalid file " + basePath + filename);
                M_LOGGER.log(Level.SEVERE, "(" + CNAME + ".createNmm): Unrecognized file type for file " + basePath + filename);
                // This exception carries no message or cause; the reason goes only to the two logs
                // above.
                throw new NmmOperationException();
            }
        }
        finally
        {
            try
            {
                // Errors on close are ignored so they cannot replace the result or an exception
                // already in flight.
                is.close();
            }
            catch (IOException ioe)
            {
            }
        }

        return nmm;
    }

    /**
     * Creates a built-in Nmm
     *
     * @param filename
     * @return Nmm built from the given file
     */
    private static Nmm createBuiltInNmm(String filename, InputStream is) throws NmmOperationException
    {
        Trace.logInfo(TRACE_CONTEXT, "Creating built-in Nmm from " + filename);
        M_LOGGER.log(Level.INFO, filename + " (" + CNAME + ".createBuiltInNmm): Creating built-in Nmm");
        Nmm nmm = null;
        try
        {
            // Create a factory and parser for the builtIn Nmm xml file that will
            // be read in.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            // setup entity resolver
            db.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // Only system IDs that contain "common" are redirected; for example,
                    // "file:/x/common/defs.dtd" is loaded from basePath + "common/defs.dtd".
                    int idx = systemId.indexOf("common");
                    // Returning null lets the parser resolve the entity in its default way.
                    if (idx < 0) return null;
                    String suffix = systemId.substring(idx);
                    InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(basePath + suffix);
                    if (is != null)
                    {
                        return new InputSource(is);
                    }
                    else
                        return null;
                }
            }
            );

            // setup error handler
            db.setErrorHandler(new ErrorHandler()
            {
                // Fatal errors get no logging or handling in this handler.
                @Override
                public void fatalError(SAXParseException exception)
                    throws org.xml.sax.SAXException
                {
                }

                @Override
                public void error(SAXParseException e)
                    throws SAXParseException
                {
                    // Rethrowing makes a recoverable parse error stop the parse, and it then
                    // reaches the SAXException handler below with code 107.
                    throw e;
                }

                @Override
                public void warning(SAXParseException err)
                    throws SAXParseException
                {
                    // Warnings are only logged, and the parse continues.
                    Trace.logError(TRACE_CONTEXT+":createBuiltinNmm", "** Warning, line " + err.getLineNumber() + ", uri " + err.getSystemId());
                    Trace.logError(TRACE_CONTEXT+":createBuiltinNmm", "   " + err.getMessage());
                }

            }
            );

            // Parse the file into a DOM Document object.
            Document doc = db.parse(new InputSource(is));

            // Make a visitor to process each node of the xml document.  The visitor
            // callbacks will construct the hierarchy of Nmm objects associated
            // with the built-in file.
            BuiltInNmmParser bv;
            // Building the Nmm hierarchy happens inside the parser's constructor; a failure there
            // arrives as ExceptionConstructorFailed.
            bv = new BuiltInNmmParser(doc.getDocumentElement());
            nmm = bv.getNmm();
            M_LOGGER.log(Level.INFO, nmm + " (" + CNAME + ".createBuiltInNmm): Successfully created Nmm");
        }
        catch (ExceptionConstructorFailed ecf)
        {
            Trace.logError(TRACE_CONTEXT, "Failed to construct BuiltInNmmParser for " + filename + " " + ecf.getMessage());
            M_LOGGER.log(Level.SEVERE, filename + " (" + CNAME + ".createBuiltInNmm): Failed to construct BuiltInNmmParser " + ecf.getMessage());
            NmmOperationException noe = new NmmOperationException(ecf);
            // Code 107 marks construction, configuration and parse failures; only I/O failures use
            // 109.
            noe.setErrorCode(107);
            throw noe;
        }
        catch (IOException ioe)
        {
            Trace.logError(TRACE_CONTEXT, "An IO error occurred on the file " + filename + " " + ioe.getMessage());
            M_LOGGER.log(Level.SEVERE, filename + " (" + CNAME + ".createBuiltInNmm): IOException " + ioe.getMessage());
            NmmOperationException noe = new NmmOperationException(ioe);
            noe.setErrorCode(109);
            throw noe;
        }
        catch (ParserConfigurationException pce)
        {
            Trace.logError(TRACE_CONTEXT, "A parser configuration error occurred on the file " + filename + " " + pce.getMessage());
            M_LOGGER.log(Level.SEVERE, filename + " (" + CNAME + ".createBuiltInNmm): ParserConfigurationException " + pce.getMessage());
            NmmOperationException noe = new NmmOperationException(pce);
            noe.setErrorCode(107);
            throw noe;
        }
        catch (SAXException saxe)
        {
            Trace.logError(TRACE_CONTEXT, "A SAX error occurred on the file " + filename + " " + saxe.getMessage());
            M_LOGGER.log(Level.SEVERE, filename + " (" + CNAME + ".createBuiltInNmm): SAXException " + saxe.getMessage());
            // Only parse exceptions carry a position, so line and column are logged just for them,
            // which helps find the broken XML.
            if (saxe instanceof SAXParseException)
            {
                SAXParseException saxPe = (SAXParseException)saxe;

                String szDetailedParseError = "Parse error details - Line number: " + saxPe.getLineNumber() +
                                              " Column number: " + saxPe.getColumnNumber() +
                                              " Public ID: " + saxPe.getPublicId() +
                                              " System ID: " + saxPe.getSystemId();
                Trace.logError(TRACE_CONTEXT, "Parse error details -" + szDetailedParseError);
                M_LOGGER.log(Level.SEVERE, filename + " (" + CNAME + ".createBuiltInNmm): " + szDetailedParseError);
            }
            NmmOperationException noe = new NmmOperationException(saxe);
            noe.setErrorCode(107);
            throw noe;
        }
        catch (Exception ex)
        {
            // This catch-all takes runtime exceptions such as a null pointer; it logs only to
            // Trace, not to M_LOGGER, and uses code 107.
            Trace.logError(TRACE_CONTEXT, "Unknown exception " + filename + " " + ex.getMessage());
            NmmOperationException noe = new NmmOperationException(ex);
            noe.setErrorCode(107);
            throw noe;
        }

        return nmm;

    }


    /**
     * Determine which nmm is the primary Nmm
     *
     * @param nmm
     * @param szUnitType
     */
    public static boolean isPrimaryNmm(Nmm nmm, String szUnitType)
    {


        return false;
    }
}
