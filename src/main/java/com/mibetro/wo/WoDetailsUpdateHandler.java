/*
 * Handles a server poll event whose id attribute lists work order server ids, and sends all
 * resulting messages in one batch. If the work order manager has no object for an id, a cleanup
 * message is added for that id. Otherwise a details message is added that carries both the server
 * id and the local id.
 */
package com.mibetro.wo;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.RmsCleanupMessage;
import com.mibetro.common.queue.IMessageManager;
import com.mibetro.common.queue.OfflineBatchMessage;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.utils.tools.StringTools;
import com.mibetro.poll.ServerUpdateHandler;

import java.util.List;

public class WoDetailsUpdateHandler implements ServerUpdateHandler {

	private final WorkOrderManager _workOrderManager;
	private final IMessageManager _messageManager;

	public WoDetailsUpdateHandler(BaseContext context) {
		_workOrderManager = context.getWorkOrderManager();
		_messageManager = context.getMessageManager();
	}

	@Override
	public void handleEvent(XmlResponseElement e) {
		final List<Integer> ids = StringTools.splitIntList(e.getAttributeValue("id"));
		// If the event lists no ids, nothing is sent, so no empty batch is queued.
		if (ids.isEmpty()) {
			return;
		}
		final OfflineBatchMessage message = new OfflineBatchMessage();
		for (final int serverId : ids) {
			final ConcurrencyObject objectByServerId = _workOrderManager.getWOById(serverId);
			if (objectByServerId == null) {
				message.addMessage(RmsCleanupMessage.createForWo(serverId));
			} else {
				message.addMessage(new WODetailsMessage(StorageId.fromServerId(serverId), objectByServerId.getLocalId()));
			}
		}
		// Sent once, after every id has been turned into a message.
		_messageManager.sendMessage(message);
	}
}
