package com.valtarex.mpuPlugin.nmms.model;

/**
 * The user on whose behalf a feature operation (e.g. an upgrade) runs; callers pass a plain one.
 */
public class User
{
}
