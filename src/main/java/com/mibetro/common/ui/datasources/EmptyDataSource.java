/*
 * A source with nothing to load: new instances persist their state and mark themselves loaded at
 * once, so a parcelled copy is restored as loaded too.
 */
package com.mibetro.common.ui.datasources;

import com.mibetro.common.serialization.ParcelReader;

public final class EmptyDataSource extends AbstractDataSource {

    public EmptyDataSource() {
        super(PersistIsLoadedState.PersistState);
        markAsLoaded();
    }

    public EmptyDataSource(ParcelReader in) {
        super(in);
    }

    @Override
    public void loadDataImpl(boolean refresh, DataSourceLoadingContext context) throws Exception {
    }

}
