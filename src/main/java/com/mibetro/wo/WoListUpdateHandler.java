/*
 * Queues one WOListMessage for every poll event it receives, without reading the event's contents.
 */
package com.mibetro.wo;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.IMessageManager;
import com.mibetro.poll.ServerUpdateHandler;

public class WoListUpdateHandler implements ServerUpdateHandler {
	private final IMessageManager _messageManager;

	public WoListUpdateHandler(BaseContext context) {
		_messageManager = context.getMessageManager();
	}

	@Override
	public void handleEvent(XmlResponseElement e) {
		_messageManager.sendMessage(new WOListMessage());
	}
}
