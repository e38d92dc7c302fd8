/* Stand-in for the maker's utility library (not shipped with this project): trace logging over java.util.logging. */
package com.valtarex.lib.debug;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Trace
{
    private static final Logger LOGGER = Logger.getLogger("com.valtarex");
    private static FileHandler m_fileHandler;

    /**
     * Sends the log to the named file in the given directory (null: the temporary directory),
     * replacing any file started before. Until then messages go to the console.
     */
    public static synchronized void startLogging(String fileName, String directory)
    {
        File file = new File(directory != null ? directory : System.getProperty("java.io.tmpdir"), fileName);
        try
        {
            FileHandler handler = new FileHandler(file.getPath(), true);
            handler.setFormatter(new SimpleFormatter());
            if (m_fileHandler != null)
            {
                LOGGER.removeHandler(m_fileHandler);
                m_fileHandler.close();
            }
            m_fileHandler = handler;
            LOGGER.addHandler(handler);
            LOGGER.setUseParentHandlers(false);
        }
        catch (IOException ioe)
        {
            LOGGER.log(Level.SEVERE, "cannot log to " + file, ioe);
        }
    }

    public static boolean isTraceEnabled()
    {
        return LOGGER.isLoggable(Level.INFO);
    }

    public static void logInfo(String context, String message)
    {
        LOGGER.logp(Level.INFO, context, null, message);
    }

    public static void logError(String context, String message)
    {
        LOGGER.logp(Level.SEVERE, context, null, message);
    }

    public static void logError(String context, String message, Throwable t)
    {
        LOGGER.logp(Level.SEVERE, context, null, message, t);
    }
}
