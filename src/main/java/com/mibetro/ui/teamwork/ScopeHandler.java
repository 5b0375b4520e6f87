/*
 * Stores and changes the user's team-work scope, which is kept as a user setting under one key and
 * defaults to MY_TEAMS. addMenuItem offers a change-scope action only in the full scope selector
 * mode. That action runs showChangeScope, which saves MY_TEAMS directly. For team or
 * dispatch-center types it instead opens ScopeSelectionListActivity, carrying a
 * ScopeSelectionHandler that saves the picked record as the new scope through
 * TeamWorkScopeSelHandler.
 */
package com.mibetro.ui.teamwork;

import android.content.Intent;

import com.mibetro.MibetroContext;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.controls.PickList;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.data.ScopeMode;
import com.mibetro.devbrand.R;
import com.mibetro.filters.KnownMessageFiltersFactory;
import com.mibetro.teamwork.DispatchCenterListMessage;
import com.mibetro.teamwork.ServiceTeamListMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScopeHandler {   
	private static final String SCOPE_SETTING_NAME = "Scope";
    
    private final BaseContext _context;

	public ScopeHandler(BaseContext context) {
    	_context = context;
    }


    public Scope getScope() {
    	// A MY_TEAMS scope is passed as the default for when nothing usable is stored.
    	return _context.getUserSettingsManager().getSerializable(SCOPE_SETTING_NAME, Scope.createMyTeams());
       }
    
    
    /**
     * Maps a scope type to the list message class the selection screen loads. Other types throw,
     * and showChangeScope calls this only for TEAM and DISPATCH_CENTER.
     */
    private static Class<?> getListMessage(final ScopeType scopeType){
    	switch (scopeType){
	    	case TEAM:
	    		return ServiceTeamListMessage.class;
	    	case DISPATCH_CENTER:
	    		return DispatchCenterListMessage.class;
    	}
    	throw new IllegalArgumentException("Unexpected scope type");
    }

    static public void addMenuItem(MibetroContext context, MenuBuilder menu) {
    	if (ScopeMode.fromInt(context.getSession().getScopeMode()) == ScopeMode.FULL_SCOPE_SELECTOR) {
    		// Every ScopeType value is offered in the pick list.
    		final List<ScopeType> scopeTypes = Arrays.asList(ScopeType.values());
    		menu.addActionBar(R.string.menu_change_scope, R.drawable.ic_menu_domain, new ActivityAction<BaseActivity>() {
	        	
				@Override
				public void onAction(BaseActivity activity) {
					showChangeScope(activity, scopeTypes, new TeamWorkScopeSelHandler(), BaseActivity.START_ACTIVITY_FAKE_REQUEST_CODE);
				}});
        }
    }
    
    public static String getCurrentTeamWorkScopeTitle(MibetroContext context){
    	// In NO_SCOPE_SELECTOR mode the title is empty whatever scope is saved. Otherwise it is
    	// the saved scope's title.
    	if (ScopeMode.fromInt(context.getSession().getScopeMode()) == ScopeMode.NO_SCOPE_SELECTOR)
    		return "";
    	else {
    		ScopeHandler scopeHandler = new ScopeHandler(context);
	        return scopeHandler.getScope().getTitle();
    	}
	}    
 
    public static void showChangeScope(final BaseActivity activity, final List<ScopeType> scopeTypes, final ScopeSelHandler handler, int activityRequestCode) {
    	// Read once here, so the team and dispatch-center lists are filtered to those linked to
    	// the current user.
    	final int employeeId = activity.getContext().getSession().getUserId();
    	PickList.show(activity, "Choose scope", scopeTypes, new PickList.OnItemClickListener<ScopeType>() {
			@Override
			public void onClick(ScopeType value) {
				switch (value) {
					case MY_TEAMS:
					// MY_TEAMS needs no record, so it is saved at once and the activity reloads
					// its data.
					handler.handleScopeSelected(activity, Scope.createMyTeams(), false);
					activity.loadDataAndUpdateUI();
					break;
					case TEAM:
					case DISPATCH_CENTER:
						final List<MessageFilter> filters = Arrays.asList(KnownMessageFiltersFactory.createFilterByEmployeeId(employeeId));
						Intent intent = new Intent(activity, ScopeSelectionListActivity.class);
						intent.putExtra("messageClass", getListMessage(value));
						intent.putExtra("screenTitle", value.getScreenTitle());
						IntentHelper.putExtra(intent, "messageFilters", new ArrayList<MessageFilter>(filters));
						// The handler travels inside the intent, which is why ScopeSelHandler must
						// be a MibetroParcelable.
						IntentHelper.putExtra(intent, "clickHandler", new ScopeSelectionHandler<BaseOnlineListDataObject>(value, handler));
						activity.startActivityForResult(intent, activityRequestCode);
						break;
					default:
				}
				
			}
    	});
	}


    public static class TeamWorkScopeSelHandler implements ScopeSelHandler {
		public TeamWorkScopeSelHandler() {
		}

		private TeamWorkScopeSelHandler(ParcelReader parcelReader) {
		}

		@Override
		public void handleScopeSelected(BaseActivity activity, Scope scope, boolean saveSettings) {
			MibetroContext context = activity.getContext();
			ScopeHandler scopeHandler = new ScopeHandler(context);
			scopeHandler.saveScope(scope);
		}

		/**
		 * Writes nothing, matching the parcel constructor, which reads nothing.
		 */
		@Override
		public void writeToParcel(ParcelWriter parcelWriter) {
		}
	}


	private Scope saveScope(Scope scope) {
        _context.getUserSettingsManager().set(SCOPE_SETTING_NAME, scope);
        return scope;
    }

    
	/**
	 * Extends MibetroParcelable so implementations can be put into an intent by showChangeScope.
	 */
	public static interface ScopeSelHandler extends MibetroParcelable{
		void handleScopeSelected(BaseActivity activity, Scope scope, boolean saveSettings);
	}

}
