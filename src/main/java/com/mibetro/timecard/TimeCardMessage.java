/*
 * An offline message that reports a time card action to the server and syncs the stored shift and
 * break ids from the outcome. The action and the local time at construction are fixed and
 * parceled, so a queued message keeps its original timestamp. fillRequest sends the shift and
 * break ids stored at send time. handleResponse stores the ids the server returns. handleError
 * stores the ids carried by a TimeCardServerFailureException and may recompute the state code.
 */
package com.mibetro.timecard;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.queue.TimeCardServerFailureException;

public class TimeCardMessage extends BaseOfflineMessage {

	private final long _localDate;
	private final TimeCardAction _action;

	/**
	 * Derives a state code from the ids, with 0 meaning none, and a non-zero break id takes
	 * precedence. For example, (5, 3) gives BREAK_STARTED_STATE, (5, 0) gives SHIFT_STARTED_STATE,
	 * and (0, 0) gives NONE_STATE.
	 */
	private static int calculateTimeCardState(int shiftId, int breakId) {
		if (breakId != 0)
			return TimeCardsManager.BREAK_STARTED_STATE;
		if (shiftId != 0)
			return TimeCardsManager.SHIFT_STARTED_STATE;
		return TimeCardsManager.NONE_STATE;
	}

	@Override
	public void fillRequest(XmlRequest request) {
		TimeCardState timeCardState =
			getContext().getTimeCardsManager().getTimeCardState();

		final TimeCardAction timeCardAction = _action;
		// The action attribute is omitted for update requests
		if (timeCardAction != TimeCardAction.UPDATE) {
			request.attribute("a", timeCardAction.toInt());
		}

		// These are the ids in the stored row when the request is built, not when the message was
		// created.
		request.attribute("sid", timeCardState.getShiftId());
		request.attribute("bid", timeCardState.getBreakId());
		// The creation time goes out under two attributes, one through the local-time writer and
		// one through the UTC-time writer.
		request.attributeLocalTime("dc", _localDate);
		request.attributeUTCTime("du", _localDate);
	}

	@Override
	public String getTagName() {
		// Update requests get their own tag, which matches their lack of an "a" attribute.
		return _action == TimeCardAction.UPDATE ? "tr" : "tc";
	}

	@Override
	public void handleError(ServerFailureException failureException) {
		super.handleError(failureException);
		if (failureException instanceof TimeCardServerFailureException) {
			TimeCardServerFailureException tcee =
				(TimeCardServerFailureException) failureException;
			TimeCardsManager tcm = getContext().getTimeCardsManager();
			// Only the ids are stored here. The state code read on the next line is still the one
			// from before this failure.
			tcm.updateTimeCardState(tcee.getShiftId(), tcee.getBreakId());
            int currentStateCode = tcm.getTimeCardState().getState();
            // The state code is recomputed only when the stored state is not NONE_STATE, so a
            // failure never moves the user from no shift into a started state. The recompute also
            // re-evaluates GPS.
            if(currentStateCode != TimeCardsManager.NONE_STATE ) {
                int recommendedStateCode = calculateTimeCardState(tcee.getShiftId(), tcee.getBreakId());
                tcm.updateTimeCardState(recommendedStateCode);
            }
		} else {
			Log.e(TAG, "Surprisingly exception in TimeCardMessage is not a TimeCardServerFailureException.", failureException);
		}
	}

	@Override
	public void handleResponse(XmlResponseElement element) {
		super.handleResponse(element);
		int shiftId = element.getIntAttribute("sid");
		int breakId = element.getIntAttribute("bid");
        TimeCardAction timeCardAction = _action;
        // Only update, login and logout replies reset the state code. Shift and break actions
        // already set it locally in TimeCardsManager.completeAction before the message is
        // answered.
        if(timeCardAction == TimeCardAction.UPDATE || timeCardAction == TimeCardAction.LOGIN || timeCardAction == TimeCardAction.LOGOUT) {
            getContext().getTimeCardsManager().updateTimeCardState(calculateTimeCardState(shiftId, breakId));
        }

        // The ids are stored for every action, so later requests send the server's latest shift
        // and break ids.
        getContext().getTimeCardsManager().updateTimeCardState(shiftId, breakId);
	}

	public TimeCardMessage(TimeCardAction action) {
		super((StorageId) null);
		_localDate = CurrentTimeProvider.currentLocalTime();
		_action = action;
	}

	/**
	 * The read order must match writeToParcel: the base fields, then the creation time, then the
	 * action.
	 */
	private TimeCardMessage(ParcelReader reader) {
		super(reader);
		_localDate = reader.readLong();
		_action = (TimeCardAction) reader.readSerializable();
	}

	@Override
	public void writeToParcel(ParcelWriter writer) {
		super.writeToParcel(writer);
		writer.writeLong(_localDate);
		writer.writeSerializable(_action);
	}
}
