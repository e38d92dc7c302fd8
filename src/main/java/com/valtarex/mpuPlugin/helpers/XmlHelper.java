package com.valtarex.mpuPlugin.helpers;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML reading for the plug-in's resource files.
 */
public class XmlHelper
{
    /**
     * @return the DOM document read from the reader
     * @throws Exception if the text cannot be read or parsed
     */
    public static Document readDocument(Reader reader) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
    }
}
