/*
 * Turns the code letters in a poll event's c attribute into StaticDataMessage instances through
 * StaticDataTypes and queues them with the context's message manager.
 */
package com.mibetro.staticdata;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.IMessageManager;
import com.mibetro.common.queue.OfflineBatchMessage;
import com.mibetro.poll.ServerUpdateHandler;

/**
 * Handles static data update events by sending one batch of refresh messages
 * for the changed types.
 */
public class StaticDataUpdateHandler implements ServerUpdateHandler {
	private final IMessageManager _messageManager;

	public StaticDataUpdateHandler(BaseContext context) {
		_messageManager = context.getMessageManager();
	}

	@Override
	public void handleEvent(XmlResponseElement update) {
		final String changedTypes = update.getAttributeValue("c");
		// An empty attribute sends nothing; letters unknown to buildMessages are dropped, which
		// can still leave the batch empty.
		if (changedTypes.length() == 0) {
			return;
		}
		OfflineBatchMessage batchMessage = new OfflineBatchMessage();
		for (StaticDataMessage<? extends StaticData> message : StaticDataTypes.buildMessages(changedTypes)) {
			batchMessage.addMessage(message);
		}
		_messageManager.sendMessage(batchMessage);
	}
}
