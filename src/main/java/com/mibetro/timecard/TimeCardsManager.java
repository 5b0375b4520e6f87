/*
 * Drives the time card lifecycle and keeps the single stored TimeCardState row and the GPS service
 * consistent with it. The four shift and break methods all go through completeAction, which queues
 * a TimeCardMessage, sends a GPS event with a reason, and then stores the new state code.
 * TimeCardMessage calls back into the two update methods when replies or time card failures
 * arrive. Updating the state code also switches GPS on or off, while updating ids touches only the
 * shift and break columns.
 */
package com.mibetro.timecard;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.persistence.Dao;
import com.mibetro.common.persistence.QueryBuilder;
import com.mibetro.common.persistence.UpdateBuilder;
import com.mibetro.gps.GpsReason;
import com.mibetro.gps.GpsServiceWrapper;
import com.mibetro.staticdata.WorkFlowSettings;

public class TimeCardsManager {
    public static final int NONE_STATE = 0;
    public static final int SHIFT_STARTED_STATE = 1;
    public static final int BREAK_STARTED_STATE = 2;
    private final String TAG = getClass().getSimpleName();

    private final MibetroContext _context;

    /**
     * Callers pass the state the action leads to, for example BREAK_END leads to
     * SHIFT_STARTED_STATE. The switch maps each shift or break action to its GPS reason, and any
     * other action reaches the default branch and throws.
     */
    private void completeAction(TimeCardAction action, int stateCode) {
        getContext().getMessageManager().sendMessage(new TimeCardMessage(action));
        GpsReason reason;
        switch (action) {
            case SHIFT_START:
                reason = GpsReason.SHIFT_START_REASON;
                break;
            case SHIFT_END:
                reason = GpsReason.SHIFT_END_REASON;
                break;
            case BREAK_START:
                reason = GpsReason.BREAK_START_REASON;
                break;

            case BREAK_END:
                reason = GpsReason.BREAK_END_REASON;
                break;
            default:
                throw new RuntimeException("Unexpected Time Card Action");
        }

        getContext().getWorkOrderManager().sendGps(reason, null);
        // The state is stored last, and storing it also decides whether GPS stays on for the new
        // state.
        updateTimeCardState(stateCode);
    }

    private MibetroContext getContext() {
        return _context;
    }

    private UpdateBuilder<TimeCardState, Integer> getTimeCardUpdateBuilder() {
        UpdateBuilder<TimeCardState, Integer> updateBuilder =
                getContext().getDBHelper().<TimeCardState, Integer>getDaoWrapper(TimeCardState.class).updateBuilder();
        // Restricting the update to id 1 keeps every update on the single state row.
        updateBuilder.where().eq(TimeCardState.TIME_CARD_LOCAL_ID_FIELD_NAME, TimeCardState.TIME_CARD_LOCAL_ID_VALUE);
        return updateBuilder;
    }

    /**
     * GPS stays on unless time cards are punch based. With punch-based cards, GPS is on during a
     * shift, and during a break only when the settings do not stop GPS on breaks. For example,
     * punch based with NONE_STATE gives false.
     */
    private boolean isGpsEnabled(int stateCode) {
        final WorkFlowSettings workFlowSettings = getContext().getStaticData().getWorkFlowSettings();
        boolean breakStartedButGpsRequired = (stateCode == BREAK_STARTED_STATE && !workFlowSettings.isStopGpsOnTimecardsBreak());
        return !workFlowSettings.isTimecardsTypePunchBased() || stateCode == SHIFT_STARTED_STATE ||
                breakStartedButGpsRequired;
    }

    private void updateGpsState(int stateCode) {
        GpsServiceWrapper gpsService = getContext().getGpsService();

        Log.d(TAG, "Update GPS state for " + stateCode + " isAlive = " + gpsService.isAlive());
        gpsService.setGpsEnabled(isGpsEnabled(stateCode));
    }

    public TimeCardsManager(MibetroContext context) {
        _context = context;
    }

    public void breakEnd() {
        completeAction(TimeCardAction.BREAK_END, SHIFT_STARTED_STATE);
    }

    public void breakStart() {
        completeAction(TimeCardAction.BREAK_START, BREAK_STARTED_STATE);
    }

    /**
     * Creates and saves a default row (zero ids, NONE_STATE) on first use, so the update builders,
     * which only change existing rows, always have a row to change.
     */
    public TimeCardState getTimeCardState() {
        Dao<TimeCardState, Integer> dao = getContext().getDBHelper().getDaoWrapper(TimeCardState.class);
        QueryBuilder<TimeCardState, Integer> builder = dao.queryBuilder();
        builder.where().eq(TimeCardState.TIME_CARD_LOCAL_ID_FIELD_NAME, TimeCardState.TIME_CARD_LOCAL_ID_VALUE);
        TimeCardState res = builder.queryForFirst();
        if (res == null) {
            res = new TimeCardState();
            dao.createOrUpdate(res);
        }
        return res;
    }

    public void shiftEnd() {
        completeAction(TimeCardAction.SHIFT_END, NONE_STATE);
    }

    public void shiftStart() {
        completeAction(TimeCardAction.SHIFT_START, SHIFT_STARTED_STATE);
    }

    /**
     * GPS is switched before the row is written. The stored shift and break ids are left as they
     * are.
     */
    public void updateTimeCardState(int stateCode) {
        updateGpsState(stateCode);
        UpdateBuilder updateBuilder = getTimeCardUpdateBuilder();
        updateBuilder.updateColumnValue(
                TimeCardState.TIME_CARD_LOCAL_STATE_FIELD_NAME, stateCode);
        updateBuilder.update();
    }

    /**
     * Only the ids change here. The state code and GPS are untouched, so a caller that needs a new
     * state must also call the other overload.
     */
    public void updateTimeCardState(int shiftId, int breakId) {
        UpdateBuilder updateBuilder = getTimeCardUpdateBuilder();
        updateBuilder.updateColumnValue(
                TimeCardState.TIME_CARD_LOCAL_SHIFT_ID_FIELD_NAME, shiftId);
        updateBuilder.updateColumnValue(
                TimeCardState.TIME_CARD_LOCAL_BREAK_ID_FIELD_NAME, breakId);
        updateBuilder.update();
    }

}
