/*
 * Three load states with fixed integer ids. stateForId scans the values for a matching id, so 2
 * gives LOADED, while an unknown id such as 3 throws.
 */
package com.mibetro.common.ui.datasources;

public enum DataSourceState {

    NOT_LOADED(0), LOADING(1), LOADED(2);

    private final int _stateId;

    DataSourceState(int stateId) {
        _stateId = stateId;
    }

    public static DataSourceState stateForId(int id) {
        for (DataSourceState state : DataSourceState.values()) {
            if (state.getStateId() == id) {
                return state;
            }
        }
        throw new RuntimeException("DataSourceState stateId not found!");
    }

    public int getStateId() {
        return _stateId;
    }
}
