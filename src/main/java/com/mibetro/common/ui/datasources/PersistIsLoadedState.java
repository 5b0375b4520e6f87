package com.mibetro.common.ui.datasources;

/**
 * Whether a data source keeps its loaded state across a parcel and restore (PersistState) or is
 * loaded again after a restore (ReLoadAfterRestore).
 */
public enum PersistIsLoadedState {
    ReLoadAfterRestore,
    PersistState
}
