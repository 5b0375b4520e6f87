/*
 * Requests team work summary counts from the server and turns the reply into a list of
 * TeamWorkItem objects. The request carries only what the scope filter given at construction
 * writes. handleResponse builds one item per TeamWorkItemType in declaration order and replaces
 * any earlier list. getTeamWorkItems returns null until a response has been handled.
 */
package com.mibetro.teamwork;

import com.mibetro.common.Tools;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;

import java.util.ArrayList;

public class TeamWorkMessage extends BaseSingleMessage {

	private ArrayList<TeamWorkItem> _teamWorkItems;
	private MessageFilter _scopeFilter;

	public TeamWorkMessage(MessageFilter scopeFilter) {
		_scopeFilter = scopeFilter;
	}

	@Override
	public void fillRequest(XmlRequest request) {
		// The scope filter is the only data this message adds to the request.
		_scopeFilter.toXml(getContext(), request);
	}

	@Override
	public String getTagName() {
		return "tw";
	}

	public ArrayList<TeamWorkItem> getTeamWorkItems() {
		return _teamWorkItems;
	}

	/**
	 * Builds one team work item per item type, reading its count and overdue count from the response attributes.
	 */
	@Override
	public void handleResponse(XmlResponseElement element) {
		super.handleResponse(element);
		_teamWorkItems = new ArrayList<>();
        for (TeamWorkItemType currentType: TeamWorkItemType.values()) {
            TeamWorkItem currItem = new TeamWorkItem();
            currItem.setType(currentType);
            String teamWorkXmlAttributeName = currentType.getXmlAttributeName();
            // Both checks must pass. A type whose attribute name Tools.isEmpty rejects, or whose
            // hasCount is false, is still added, but with zero counts.
            if (!Tools.isEmpty(teamWorkXmlAttributeName) && currentType.hasCount()) {
                currItem.setCount(element.getIntAttribute(teamWorkXmlAttributeName));
                if (currentType.hasOverdueCount()) {
                    // For example, ON_HOLD reads its count from "h" and its overdue count from
                    // "oh".
                    currItem.setOverdueCount(element.getIntAttribute("o" + teamWorkXmlAttributeName));
                }
            }
            _teamWorkItems.add(currItem);
        }
	}
}
