/*
 * Builds the app's search and list filters as static factory methods on top of the shared common
 * filter factory. Each method returns a newly built UI filter bound to a short parameter key such
 * as "t", "s", "p" or "xt", and several labels go through TerminologyString so they follow the
 * configured terminology. The reason, priority and skill filters all go through one private helper
 * that wraps a data model in UIFilterByStaticData. The status and search-type filters carry fixed
 * value lists that are built at call time.
 */
package com.mibetro.ui;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.ui.filters.BaseUIFilterWithPredefinedValues;
import com.mibetro.common.ui.filters.CommonKnownUIFiltersFactory;
import com.mibetro.common.ui.filters.DateFilterType;
import com.mibetro.common.ui.filters.StaticDataFilterModel;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.common.ui.filters.UIFilterByCount;
import com.mibetro.common.ui.filters.UIFilterByDate;
import com.mibetro.common.ui.filters.UIFilterByListSelection;
import com.mibetro.common.ui.filters.UIFilterByPattern;
import com.mibetro.common.ui.filters.UIFilterByStaticData;
import com.mibetro.common.ui.filters.UIFilterWithPredefinedValuesExpanded;
import com.mibetro.common.ui.filters.UIFilterWithPredefinedValuesSmall;
import com.mibetro.common.utils.IdAndName;
import com.mibetro.common.utils.NameValue;
import com.mibetro.data.Actions;
import com.mibetro.staticdata.ActionReason;
import com.mibetro.staticdata.Priority;
import com.mibetro.staticdata.Specialty;
import com.mibetro.staticdata.StaticData;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.teamwork.ServiceTeam;
import com.mibetro.teamwork.ServiceTeamListMessage;
import com.mibetro.ui.filters.ActionReasonFilterModel;
import com.mibetro.ui.filters.ClientSearchScopeUIFilter;
import com.mibetro.wo.WOStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Factory for the app-specific UI filters.
 */
public class KnownUIFiltersFactory extends CommonKnownUIFiltersFactory {

    /**
     * Filter to choose what to search by.
     */
    public static UIFilterWithPredefinedValuesExpanded<NameValue> createFilterBySearchType() {
        // Options keep insertion order, and each pairs a display name with the one-letter value
        // stored in its NameValue. For example, the phone option carries "p".
        final List<NameValue> controls = new ArrayList<>();
        controls.add(new NameValue(TerminologyString.format(TerminologyValues.CUSTOMER), "c"));
        controls.add(new NameValue("Contact Name", "n"));
        controls.add(new NameValue(TerminologyString.format(TerminologyValues.SITE), "s"));
        controls.add(new NameValue("Phone Number", "p"));
        controls.add(new NameValue(TerminologyString.format(TerminologyValues.SERVICE_ADDRESS), "a"));
        // The filter itself is keyed "t" and is given NAME_VALUE_MAPPER for these NameValue
        // options.
        return new UIFilterWithPredefinedValuesExpanded<>("Search By",
                "t", BaseUIFilterWithPredefinedValues.NAME_VALUE_MAPPER, controls);
    }

    /**
     * Filter by status, sorted by name.
     */
    public static UIFilter createFilterByStatus() {
        // The list is rebuilt from WOStatus.values() on every call, so a new enum constant appears
        // without changes here.
        final List<IdAndName> values = new ArrayList<>();
        for (final WOStatus value : WOStatus.values()) {
            values.add(new IdAndName(value.getStatusId(), value.getDisplayableName()));
        }
        // Sorting by display name uses String.compareTo, which is case-sensitive. Uppercase names
        // therefore sort before lowercase ones, e.g. "Zone" comes before "active".
        Collections.sort(values, new Comparator<IdAndName>() {

            @Override
            public int compare(final IdAndName idAndName, final IdAndName idAndName1) {
                return idAndName.getName().compareTo(idAndName1.getName());
            }
        });
        // The label fills "%s Status" with the work-order abbreviation term. An extra
        // IdAndName(-1, "All") is passed alongside the real statuses.
        return new UIFilterWithPredefinedValuesSmall<>(TerminologyString.format("%s Status", TerminologyValues.ABBR_WO),
                "s", BaseUIFilterWithPredefinedValues.ID_AND_NAME_MAPPER, values, new IdAndName(-1, "All"));
    }

    /**
     * Filter by action reason.
     */
    public static UIFilterByStaticData<ActionReason> getFilterByActionReason(final Actions action) {
        // Only ACTION_NEED_ATTENTION selects key "xf". Any other value, null included, selects
        // "xr".
        return getFilterByStaticData("Reason",
                Actions.ACTION_NEED_ATTENTION == action ? "xf" : "xr",
                new ActionReasonFilterModel(action));
    }

    /**
     * Filter by the assigned technician (tech).
     */
    public static UIFilterByPattern getFilterByAssignedEmployee() {
        // A free-text pattern filter on key "e", labelled with the technician term.
        return new UIFilterByPattern(TerminologyString.format(TerminologyValues.TECH), "e");
    }

    /**
     * Filter by date.
     */
    public static UIFilterByDate getFilterByDate(final DateFilterType dateFilterType) {
        return new UIFilterByDate(dateFilterType);
    }

    /**
     * Filter by priority.
     */
    public static UIFilter getFilterByPriority() {
        // Key "p", with a model over Priority static data and the text "Choose Priority".
        return getFilterByStaticData("Priority",
                "p", new StaticDataFilterModel<>(Priority.class, "Choose Priority"));
    }

    /**
     * Filter by client search scope.
     */
    public static UIFilter getFilterByScope() {
        return new ClientSearchScopeUIFilter();
    }

    /**
     * Filter by specialty (skill).
     */
    public static UIFilter getFilterBySpecialty() {
        // The skill term is used both for the label and for the "Choose %s" text, on key "sp".
        return getFilterByStaticData(TerminologyString.format(TerminologyValues.SKILL),
                "sp", new StaticDataFilterModel<>(Specialty.class, TerminologyString.format("Choose %s", TerminologyValues.SKILL)));
    }

    /**
     * Shared by the reason, priority and specialty filters. The UIFilterByStaticData constructor
     * takes the model before the key, which is the reverse of this helper's parameter order.
     */
    private static <T extends StaticData> UIFilterByStaticData<T> getFilterByStaticData(final String prefix,
            final String param,
            final StaticDataFilterModel<T> dataModel) {
        return new UIFilterByStaticData<T>(prefix, dataModel, param);
    }

    /**
     * Filter by service team.
     */
    public static UIFilterByListSelection<ServiceTeam, ServiceTeamListMessage> getFilterByTeam(final ArrayList<MessageFilter> facets) {
        // Both the singular and plural team terms are passed, with key "xt". The facets list and
        // the ServiceTeamListMessage class go to UIFilterByListSelection as given.
        return new UIFilterByListSelection<>(TerminologyString.format(TerminologyValues.SERVICE_TEAM),
                TerminologyString.format(TerminologyValues.SERVICE_TEAMS), "xt", facets, ServiceTeamListMessage.class);
    }

    /**
     * A count filter built from a caller-supplied label, with no parameter key given here.
     */
    public static UIFilterByCount getFilterByWOCount(final String label) {
        return new UIFilterByCount(label);
    }
}
