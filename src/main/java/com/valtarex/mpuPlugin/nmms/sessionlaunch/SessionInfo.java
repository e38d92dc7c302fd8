/*
 * Common result type: every session info exposes an integer status.
 */
package com.valtarex.mpuPlugin.nmms.sessionlaunch;

public interface SessionInfo {
	int getStatus();
}
