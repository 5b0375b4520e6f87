/*
 * Loads one work order for the work-order screens and decides whether the current user may act on
 * it. It is built from a storage id, a historical-view flag and an optional minimum concurrency
 * id, either directly or from the intent extras that createWoIntent writes. loadDataImpl loads the
 * order, downloading it first when needed, and then sets the employee-or-manager flag.
 * isSimpleReadOnly combines that flag with the historical flag.
 */
package com.mibetro.ui.wo;

import android.app.Activity;
import android.content.Intent;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;
import com.mibetro.wo.WODetailsMessage;
import com.mibetro.wo.WorkOrder;

public final class WODataSource extends AbstractDataSource {

    /**
     * Only the storage id, the historical flag and the minimum concurrency id are parceled. The
     * loaded work order and the permission flag are not written, so after a restore from a parcel
     * they stay null and false until loadDataImpl runs again.
     */
    private final StorageId _woId;
    private final boolean _isHistoricalView;
    private WorkOrder _workOrder;
    private final Integer _minimumCid;
    private boolean _isCurrentEmployeeOrManager;

    public WODataSource(ParcelReader in) {
        super(in);
        _woId = (StorageId) in.readSerializable();
        _isHistoricalView = in.readBool();
        _minimumCid = (Integer) in.readSerializable();
    }

    public WODataSource(StorageId woId) {
        this(woId, false);
    }

    public WODataSource(Intent intent) {
        // Reads three extras: "storageWoId" gives the id, "historical" defaults to false, and an
        // absent "concurrencyWoId" gives a null minimum.
        this((StorageId) intent.getSerializableExtra("storageWoId"), intent.getBooleanExtra("historical", false), (Integer) intent.getSerializableExtra("concurrencyWoId"));
    }

    public WODataSource(StorageId woId, boolean isHistoricalView) {
        this(woId, isHistoricalView, null);
    }

    public WODataSource(StorageId woId, boolean isHistoricalView, Integer minimumCid) {
        super(PersistIsLoadedState.ReLoadAfterRestore);
        _woId = woId;
        _isHistoricalView = isHistoricalView;
        _minimumCid = minimumCid;
    }

    public Intent createWoIntent(Activity activity, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        // The minimum concurrency id is not put in the intent, so a data source built from it has
        // none.
        intent.putExtra("storageWoId", getWoId());
        intent.putExtra("historical", isHistoricalView());
        return intent;
    }

    public StorageId getWoId() {
        return _woId;
    }

    public WorkOrder getWorkOrder() {
        return _workOrder;
    }

    public boolean isHistoricalView() {
        return _isHistoricalView;
    }


    public boolean isCurrentEmployeeOrManager() {
        return _isCurrentEmployeeOrManager;
    }

    /**
     * The view is read-only when showing history, or when the user neither is the primary nor has
     * work-order manage rights. A manager viewing history, for example, is still read-only.
     */
    public boolean isSimpleReadOnly() {
        return isHistoricalView() || !isCurrentEmployeeOrManager();
    }

    public void loadDataImpl(boolean reload, DataSourceLoadingContext ctx) throws Exception {
        loadWO(reload, ctx);
        // Runs after loadWO, which either leaves _workOrder non-null or throws.
        _isCurrentEmployeeOrManager = ctx.getSession().isWorkOrderManage() || _workOrder.isCurrentUserPrimary();
    }

    public void writeToParcel(ParcelWriter out) {
        super.writeToParcel(out);
        out.writeSerializable(_woId);
        out.writeBool(_isHistoricalView);
        out.writeSerializable(_minimumCid);
    }

    private void loadWO(boolean reload, DataSourceLoadingContext ctx) throws Exception {
        // Download the WO if a reload is forced, it is missing locally, or the local copy is older than required
        if (reload || (_workOrder = ctx.getWorkOrderManager().getFullWOByStorageId(_woId))==null || (_minimumCid != null && _workOrder.getConcurrencyId() < _minimumCid)) {
            ctx.sendMessageOnline(new WODetailsMessage(_woId, true));
            _workOrder = ctx.getWorkOrderManager().getFullWOByStorageId(_woId);
            // The download is expected to store the order locally. If it still cannot be found,
            // loading fails with this exception.
            if (_workOrder == null) {
                throw new IllegalStateException("Can't find WO in local storage after download request " + _woId);
            }
        }
    }
}
