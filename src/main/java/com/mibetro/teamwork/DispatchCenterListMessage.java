/*
 * Passes two fixed strings and the DispatchCenter class to the base list message, which supplies
 * all of the request and response handling.
 */
package com.mibetro.teamwork;

import com.mibetro.common.messages.SimpleOnlineListMessage;

public class DispatchCenterListMessage extends SimpleOnlineListMessage<DispatchCenter> {

	public DispatchCenterListMessage() {
		super("pl", DispatchCenter.class, "p");
	}
}
