package com.valtarex.mpuPlugin.nmms.interfaces;

/**
 * Feature "Trap": looked up by name only.
 */
public interface TrapFeatureInterface extends FeatureInterface
{
}
