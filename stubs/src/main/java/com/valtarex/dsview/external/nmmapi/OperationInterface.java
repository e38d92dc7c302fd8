/* Stand-in for the host's API (not shipped with this project): operations on managed units. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface OperationInterface
{
    boolean isOperationSupported(String operationId) throws DSViewException;

    boolean isOperationSupportedByElement(String operationId, Map entityMap) throws DSViewException;

    void performOperation(Map controllerMap, Map targetMap, String operationId) throws DSViewException;

    Map performOperationWithStatus(Map controllerMap, Map targetMap, Map infoMap, String operationId)
            throws DSViewException;
}
