/*
 * Compact vertical view for one work order, inflated from a layout into itself; fillUI sets a
 * status caption and a "customer : site" description.
 */
package com.mibetro.ui.mywork;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.devbrand.R;
import com.mibetro.wo.WorkOrder;

public class ActiveWoView extends LinearLayout
{
    private TextView _caption;
    private TextView _description;

    public ActiveWoView(Context context)
    {
        super(context);
        buildView(context);
    }

    public ActiveWoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        buildView(context);
    }

    private void buildView(Context context)
    {
        setOrientation(LinearLayout.VERTICAL);
        // Both constructors run this, so the two text views are found before fillUI can be called.
        View.inflate(context, R.layout.my_work_active_wo_item, this);
        _caption = (TextView) this.findViewById(R.id.active_wo_caption);
        _description = (TextView) this.findViewById(R.id.active_wo_description);
    }

    public void fillUI(WorkOrder wo)
    {
        // The primary user sees the order's status, while anyone else sees its secondary status.
        if (wo.isCurrentUserPrimary())
        {
            _caption.setText(wo.getStatus(true));
        }
        else
        {
            _caption.setText(wo.getSecondaryStatus());
        }
        _description.setText(wo.getCustomerName() + " : " + wo.getSite());
    }

}
