package com.valtarex.mpuPlugin.helpers;

/**
 * Composite row ids: the parts of an id are joined by the delimiter.
 */
public class IndexHelper
{
    private static final String DELIMITER = "~";

    public static String getDelimiter()
    {
        return DELIMITER;
    }
}
