/*
 * Describes which team-work scope a list is limited to: a scope type plus, for picked records,
 * their server id and name. getTitle and addFilterToXml treat MY_TEAMS specially, using the type's
 * own name and adding no XML attribute. The class is Serializable so a scope can be kept as a user
 * setting.
 */
package com.mibetro.ui.teamwork;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.messages.BaseOnlineListDataObject;

import java.io.Serializable;

public class Scope implements Serializable {
    private final ScopeType _scopeType;
    private int _serverId;
	private String _displayableName;

	public Scope(ScopeType scopeType, BaseOnlineListDataObject record) {
 		_scopeType = scopeType;
		// A null record leaves the server id at 0 and the name null, which is what createMyTeams
		// relies on.
		if (record != null) {
			_serverId = record.getServerId();
			_displayableName = record.getDisplayableName();
		}
    }
 
    public static Scope createMyTeams() {
    	return new Scope(ScopeType.MY_TEAMS, null);
    }

    public ScopeType getScopeType() {
        return _scopeType;
    }

    public int getServerId() {
        return _serverId;
    }

    public String getTitle() {
        if (_scopeType == ScopeType.MY_TEAMS) {
            return _scopeType.getDisplayableName();
        }
        else
            return _displayableName;
    }

 	public void addFilterToXml(XmlRequest request) {
 		if (_scopeType != ScopeType.MY_TEAMS) {
 			request.attribute(_scopeType.getXmlAttribute(), _serverId);
 		}
 	}
}
