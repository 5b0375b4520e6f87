/*
 * UI filter that narrows client search by a team scope, defaulting to my teams. Its editor opens a
 * scope picker listing every scope type. The chosen scope comes back in one of two ways: directly
 * through the selection handler, or as the INTENT_SCOPE extra of an activity result. The current
 * scope is saved to and restored from the bundle under that same key, and createMessageFilter
 * turns it into the filter applied to the search.
 */
package com.mibetro.ui.filters;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.filters.SimpleUIFilterWithEditor;
import com.mibetro.common.ui.filters.UIFilterEditor;
import com.mibetro.filters.ClientSearchFilterByScope;
import com.mibetro.ui.teamwork.Scope;
import com.mibetro.ui.teamwork.ScopeHandler;
import com.mibetro.ui.teamwork.ScopeType;

import java.util.Arrays;

public class ClientSearchScopeUIFilter extends SimpleUIFilterWithEditor<ClientSearchScopeUIFilter.Editor>
{
    public static final String INTENT_SCOPE = "scope";

    /**
     * My-teams is both the starting value and what clear restores, and isEmpty treats the my-teams
     * type as empty, so a cleared filter reads as empty.
     */
    private Scope _scope = Scope.createMyTeams();

    public ClientSearchScopeUIFilter()
    {
        super("Scope", new ClientSearchScopeUIFilter.Editor(), null);
    }

    @Override
    public MessageFilter createMessageFilter()
    {
        return new ClientSearchFilterByScope(_scope);
    }

    @Override
    public void clear()
    {
        _scope = Scope.createMyTeams();
    }

    @Override
    public String getValue()
    {
        return _scope.getTitle();
    }

    @Override
    public boolean isEmpty()
    {
        return ScopeType.MY_TEAMS == _scope.getScopeType();
    }

    @Override
    public void readStateFromBundle(BundleReader br)
    {
        super.readStateFromBundle(br);
        _scope = (Scope) br.getSerializable(INTENT_SCOPE);
        // A bundle with no saved scope falls back to the my-teams default, so _scope is not left
        // null.
        if (_scope == null)
            _scope = Scope.createMyTeams();
    }

    @Override
    public void writeStateToBundle(BundleWriter bw)
    {
        super.writeStateToBundle(bw);
        bw.putSerializable(INTENT_SCOPE, _scope);
    }

    public void setScope(Scope _scope)
    {
        this._scope = _scope;
    }


    public static class Editor implements UIFilterEditor<ClientSearchScopeUIFilter>
    {
        @Override
        public DelegatedUIAction createFutureEditActionWrapper(final ClientSearchScopeUIFilter filter, final Context context,
                                                               final int requestCode)
        {
            return new SelectScopeFutureUIActionWrapper(filter, requestCode);

        }

        @Override
        public void handleEditResult(final ClientSearchScopeUIFilter filter, final Intent intent)
        {
            // Reads the same extra that ClientSearchScopeSelHandler puts into the result intent on
            // the activity-result path.
            filter.setScope((Scope) intent.getSerializableExtra(INTENT_SCOPE));
        }

    }

    public static class SelectScopeFutureUIActionWrapper implements DelegatedUIAction
    {
        private final ClientSearchScopeUIFilter _filter;
        private int _requestCode;

        private SelectScopeFutureUIActionWrapper(ClientSearchScopeUIFilter filter, int requestCode)
        {
            _filter = filter;
            _requestCode = requestCode;
        }

        @Override
        public void showUI(final BaseActivity activity)
        {
            // Every ScopeType value is offered, and the request code handed to the editor is
            // passed through to the picker.
            ScopeHandler.showChangeScope(activity, Arrays.asList(ScopeType.values()), new ClientSearchScopeSelHandler(_filter), _requestCode);
        }
    }

    public static class ClientSearchScopeSelHandler implements ScopeHandler.ScopeSelHandler
    {
        private ClientSearchScopeUIFilter _filter = null;

        public ClientSearchScopeSelHandler(ClientSearchScopeUIFilter filter)
        {
            _filter = filter;
        }

        @Override
        public void handleScopeSelected(BaseActivity activity, Scope scope, boolean isActivityResult)
        {
            // Without an activity result the filter is updated in place. With one, the scope goes
            // into the INTENT_SCOPE extra and the activity finishes with OK, so
            // Editor.handleEditResult can read it back.
            if (!isActivityResult)
            {
                if (_filter == null)
                    throw new IllegalStateException();
                _filter.setScope(scope);
            }
            else
            {
                Intent intent = new Intent();
                intent.putExtra(ClientSearchScopeUIFilter.INTENT_SCOPE, scope);
                activity.finishWithOK(intent);
            }

        }

        @Override
        public void writeToParcel(ParcelWriter pw)
        {

        }

        /**
         * Nothing is written to or read from the parcel. A handler rebuilt this way has no filter
         * and throws IllegalStateException on the in-place path.
         */
        public ClientSearchScopeSelHandler(ParcelReader pr)
        {
        }
    }

}
