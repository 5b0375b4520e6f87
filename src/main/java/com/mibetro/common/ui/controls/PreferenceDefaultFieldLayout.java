/*
 * A field layout that adds a small description line under the content of the inherited
 * DefaultFieldLayout, aligns the label left and vertically centred, and hides the description
 * whenever its text is empty.
 */
package com.mibetro.common.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.mibetro.common.Tools;
import com.mibetro.devbrand.R;

public class PreferenceDefaultFieldLayout extends DefaultFieldLayout {

    private TextView _descriptionView;


    private void updateDescriptionVisibility() {
        // GONE rather than INVISIBLE, so an empty description takes no space, including its top
        // padding.
        _descriptionView.setVisibility(Tools.isEmpty(_descriptionView.getText()) ? View.GONE : View.VISIBLE);
    }

    public PreferenceDefaultFieldLayout(Context context) {
        this(context, null);
    }

    public PreferenceDefaultFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void buildView(Context context) {
        super.buildView(context);
        getLabelView().setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        _descriptionView = new TextView(context);

        TextViewCompat.setTextAppearance(_descriptionView, R.style.TextAppearance_AppCompat_Small);
        _descriptionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The 5dp top gap is converted to pixels for the device density, separating the
        // description from the content above.
        _descriptionView.setPadding(0, Tools.dp2px(context, 5.0F), 0, 0);
        getContentWrapperView().addView(_descriptionView);
        updateDescriptionVisibility();
    }

    /**
     * Both setDescription overloads need buildView to have run first, since _descriptionView is
     * created there and is null until then.
     */
    public void setDescription(int resid) {
        String text = getContext().getString(resid);
        setDescription(text);
    }

    public final void setDescription(CharSequence description) {
        _descriptionView.setText(description);
        updateDescriptionVisibility();
    }
    

}
