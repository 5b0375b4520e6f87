/*
 * Shows who is assigned to a work order: one primary row, then a list of secondary rows, with
 * category headings worded through terminology strings. createUI inflates the layout and finds the
 * containers. onFillUI then takes the loaded WODataSource, reads the primary and secondary
 * employees from the work-order manager and rebuilds both containers. Tapping a named employee
 * opens EmployeeDetailsActivity with that employee's server id and name.
 */
package com.mibetro.ui.wo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.wo.WOEmployee;
import com.mibetro.wo.WorkOrder;

import java.util.List;

public class WOAssigneesActivity extends ActivityWithDataSource<WODataSource> {
    /**
     * These views are looked up in createUI and written by onFillUI, so createUI has to run first.
     */
    private ViewGroup primaryList;
    private ViewGroup secondaryList;
    private TextView primaryCategory;
    private TextView secondaryCategory;

    private DefaultFieldLayout createEmployeeView(final WOEmployee employee) {
        final DefaultFieldLayout employeeParentLayout = new DefaultFieldLayout(this);
        employeeParentLayout.setLabelOnlyWeights();
        // A null employee stands for no assignee: the row reads "Unassigned" and gets no click
        // listener or arrow.
        final String employeeName = employee != null ? employee.getDisplayableName() : "Unassigned";
        employeeParentLayout.setLabel(employeeName);
        if (employee != null) {
            employeeParentLayout.setOnClickListenerAndArrow(new SafeClickListener() {
                @Override
                public void handle() {
                    // Passes the two extras that EmployeeDetailsActivity's data source reads to
                    // filter its contacts and to title the screen.
                    Intent intent = new Intent(WOAssigneesActivity.this, EmployeeDetailsActivity.class);
                    intent.putExtra(EmployeeDetailsActivity.INTENT_EMPLOYEE_ID, employee.getServerId());
                    intent.putExtra(EmployeeDetailsActivity.INTENT_EMPLOYEE_NAME, employee.getDisplayableName());
                    startActivity(intent);
                }
            });
        }
        return employeeParentLayout;
    }

    public void createUI() {
        setContentView(R.layout.wo_employees);
        primaryList = (ViewGroup) findViewById(R.id.wo_employees_primary);
        secondaryList = (ViewGroup) findViewById(R.id.wo_employees_secondary);
        primaryCategory = (TextView) findViewById(R.id.wo_employee_primary_category);
        secondaryCategory = (TextView) findViewById(R.id.wo_employee_secondary_category);
    }

    public WODataSource createDataSource(Intent intent) {
        return new WODataSource(intent);
    }

    @Override
    public void onFillUI(WODataSource dataSource) {
        super.onFillUI(dataSource);
        WorkOrder wo = dataSource.getWorkOrder();

        setTitle(new TerminologyString("%s %s", wo.getNumber(), TerminologyValues.TECHS).toString());

        List<WOEmployee> secondaryEmployees = getContext().getWorkOrderManager().getWoSecondaryEmployees(wo);
        primaryCategory.setText(new TerminologyString("Primary %s", TerminologyValues.TECH).toString());
        // Old rows are removed before adding so that refilling the screen does not stack
        // duplicates. The primary list always gets exactly one row.
        primaryList.removeAllViews();
        primaryList.addView(createEmployeeView(getContext().getWorkOrderManager().getWoPrimaryEmployee(wo)));
        // With no secondary employees, both the heading and the list are hidden.
        secondaryCategory.setVisibility(secondaryEmployees.isEmpty() ? View.GONE : View.VISIBLE);
        if (!secondaryEmployees.isEmpty()) {
            // The heading uses the singular term for one secondary employee and the plural for two
            // or more.
            TerminologyValues secondary = secondaryEmployees.size() <= 1 ? TerminologyValues.TECH : TerminologyValues.TECHS;
            secondaryCategory.setText(new TerminologyString("Secondary %s", secondary).toString());
        }
        secondaryList.setVisibility(secondaryEmployees.isEmpty() ? View.GONE : View.VISIBLE);
        secondaryList.removeAllViews();
        for (WOEmployee secondaryEmployee : secondaryEmployees) {
            secondaryList.addView(createEmployeeView(secondaryEmployee));
        }

    }
}
