/*
 * Builds an "av" request carrying a community id and an id list, then replaces the stored list
 * with the integers parsed from the response's "xe" attribute; getVerifiedIdsList returns null
 * until a response has been handled.
 */
package com.mibetro.common.messages;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.common.utils.tools.StringTools;

import java.util.List;

public class AssignmentValidationMessage extends BaseSingleMessage {
    private List<Integer> _verifiedIdsList = null;
    private final int _communityId;
    private final String _idsList;

    public AssignmentValidationMessage(int communityId, String idsList) {
        _communityId = communityId;
        _idsList = idsList;
    }

    @Override
    public void fillRequest(XmlRequest r) {
        r.attribute("xp", _communityId);
        r.attribute("xe", _idsList);
    }

    @Override
    public String getTagName() {
        return "av";
    }

    public List<Integer> getVerifiedIdsList() {
        return _verifiedIdsList;
    }

    public void handleResponse(XmlResponseElement xml) {
        super.handleResponse(xml);
        // The response reuses the request's "xe" attribute name, so the result has the same shape
        // as the list that was sent.
        _verifiedIdsList = StringTools.splitIntList(xml.getAttributeValue("xe"));
    }
}
