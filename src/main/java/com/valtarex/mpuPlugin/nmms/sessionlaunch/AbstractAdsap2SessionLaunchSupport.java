/*
 * Base for session-launch features that read a configuration element listing the operations a
 * target does not support, and then answer lookups against that list. init walks the element's
 * children once and fills m_listOperationsNotSupported, which isOperationNotSupported later reads,
 * so lookups only reflect the configuration after init has run. Subclasses supply
 * determineChannels to fill an Adsap2SessionInfo with ports. The launch methods here start no
 * session: one throws and the other returns null.
 */
package com.valtarex.mpuPlugin.nmms.sessionlaunch;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.SessionLaunchFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractAdsap2SessionLaunchSupport implements
        SessionLaunchFeatureInterface {

    /**
     * Operation names from operationnotsupported tags, in document order. Duplicates are kept,
     * which does not change the results of contains.
     */
    protected List m_listOperationsNotSupported = new ArrayList();

    public void init(Nmm nmm, Element interfaceElement)
            throws ExceptionRequestFailed {
        NodeList interfaceNodes = interfaceElement.getChildNodes();
        // Only element children are inspected, so text and comment nodes, such as whitespace
        // between tags, are skipped.
        for (int n = 0; n < interfaceNodes.getLength(); n++) {
            Node interfaceNode = interfaceNodes.item(n);
            if (interfaceNode instanceof Element) {
                Element element = (Element) interfaceNode;
                String szTagName = element.getTagName();
                if (szTagName.equals("operationnotsupported")) {
                    parseOperation(element);
                } else {
                    Trace
                            .logError(
                                    "AbstractAdsap2SessionLaunchSupport:init",
                                    "Unknown Tag: " + szTagName);
                    // Any other tag aborts init, and names added before it stay in the list.
                    throw new ExceptionRequestFailed("interface element");
                }
            }
        }
    }

    private void parseOperation(Element elem) throws ExceptionRequestFailed {
        Trace.logInfo("AbstractAdsap2SessionLaunchSupport:parseOperation",
                "entering");
        String szOperation = elem.getAttribute("name");
        m_listOperationsNotSupported.add(szOperation);
    }

    public boolean isOperationNotSupported(String szOperation)
            throws NmmOperationException {
        // Exact, case-sensitive string match: for example, "apcp" matches only a tag whose name
        // attribute is exactly apcp.
        return m_listOperationsNotSupported.contains(szOperation);
    }

    public SessionInfo launchSession(String oid, int nMode, int nType,
            int nSubToolType) throws NmmOperationException {
        // Launching by object id is rejected with an exception rather than reported as a status.
        throw new NmmOperationException(
                "Build ins doesn't support the feature.");
    }

    public SessionInfo launchSession(ConnectionPath connectionPath, int nMode,
            int nType, int nSubToolType) throws NmmOperationException {
        return null;
    }

    public abstract void determineChannels(Adsap2SessionInfo info,
            ConnectionPath path);

    /**
     * Carries only a status code, for outcomes where no session details exist.
     */
    public static class FailedSessionInfo implements SessionInfo {
        private int m_nStatus;

        public FailedSessionInfo(int nStatus) {
            m_nStatus = nStatus;
        }

        public int getStatus() {
            return m_nStatus;
        }
    }
}
