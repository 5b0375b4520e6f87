/*
 * Passes two fixed strings and the ServiceTeam class to the base list message, which supplies all
 * of the request and response handling.
 */
package com.mibetro.teamwork;

import com.mibetro.common.messages.SimpleOnlineListMessage;

public class ServiceTeamListMessage extends SimpleOnlineListMessage<ServiceTeam> {

	public ServiceTeamListMessage() {
		super("tl", ServiceTeam.class, "t");
	}
}
