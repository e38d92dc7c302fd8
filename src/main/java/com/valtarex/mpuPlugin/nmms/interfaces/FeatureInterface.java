package com.valtarex.mpuPlugin.nmms.interfaces;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.services.Nmm;

import org.w3c.dom.Element;

/**
 * Root of every NMM feature. BuiltInNmmParser creates the class named by each <feature> element
 * and hands it that element.
 */
public interface FeatureInterface
{
    public void init( Nmm nmm, Element featureElement ) throws ExceptionRequestFailed;
}
