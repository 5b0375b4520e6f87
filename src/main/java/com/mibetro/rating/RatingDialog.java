/*
 * Builds a non-cancelable rating prompt showing a question and one button per RateChoice. A click
 * first dismisses the persistent dialog, then removes the rating dialog from the background dialog
 * service, then passes the chosen constant to the rating manager. The constant travels from button
 * to handler in the view tag, so no per-button state is kept. An instance comes either from a
 * Context, which sets the title, or from a ParcelReader for restoring.
 */
package com.mibetro.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.mibetro.common.Displayable;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.dialogs.AbstractPersistentDialog;
import com.mibetro.devbrand.R;

public class RatingDialog extends AbstractPersistentDialog<BaseActivity> {
    @Override
    public Dialog createDialogInstance(final BaseActivity activity) {
        // The Android dialog is built on the wrapped activity, and setCancelable(false) stops back
        // presses and outside taps from closing it, so pressing a choice button is the way out
        // here.
        final Dialog dialog = new Dialog(activity.getWrappedActivity());
        dialog.setContentView(createDialogView(activity, dialog));
        dialog.setCancelable(false);
        return dialog;
    }

    private View createDialogView(final BaseActivity activity, final DialogInterface dialog) {
        final Context context = activity.getWrappedActivity();
        final ScrollView scrollView = new ScrollView(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Values are dp converted to pixels for the current density: left 14, top 2, right 10,
        // bottom 12.
        layout.setPadding(Tools.dp2px(context, 14), Tools.dp2px(context, 2), Tools.dp2px(context, 10), Tools.dp2px(context, 12));
        // The vertical layout is the ScrollView's single child, so a long button list still
        // scrolls on short screens.
        scrollView.addView(layout);
        final TextView hintView = new TextView(context);
        TextViewCompat.setTextAppearance(hintView, R.style.TextAppearance_AppCompat_Medium_Primary);
        hintView.setPadding(Tools.dp2px(context, 5), Tools.dp2px(context, 5), Tools.dp2px(context, 5), Tools.dp2px(context, 5));
        // %1$s is replaced with the app name string resource.
        hintView.setText(String.format("How do you feel about %1$s?", context.getString(R.string.app_name)));
        layout.addView(hintView);
        // One button per constant in declaration order: LIKE, DISLIKE, REMIND_LATER,
        // DONT_ASK_AGAIN.
        for (RateChoice rateChoice : RateChoice.values()) {
            final Button button = new Button(context);
            button.setText(rateChoice.getDisplayableName());
            // The tag stores the constant so the shared click listener can read it back in onClick
            // without a per-button field.
            button.setTag(rateChoice);
            button.setPadding(Tools.dp2px(context, 2), 0, Tools.dp2px(context, 2), 0);
            button.setOnClickListener(getDialogButtonClickListener(dialog, new OnRateChoiceListener() {
                public void onRateChoice(RateChoice rateChoice) {
                    // The dialog is removed from the background service before the choice is
                    // handled, so the handler runs with the dialog already dropped.
                    activity.getContext().getBackgroundDialogService().removeRatingDialog();
                    activity.getContext().getRatingManager().handleRateChoice(activity, rateChoice);
                }
            }));
            layout.addView(button);
        }
        return scrollView;
    }

    /**
     * Wraps the choice callback so the persistent dialog is always dismissed before the callback
     * runs; the clicked view must carry a RateChoice tag for the cast in onClick.
     */
    private View.OnClickListener getDialogButtonClickListener(final DialogInterface dialog, final OnRateChoiceListener onRateChoiceListener) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                RatingDialog.this.dismissPersistentDialog(dialog);
                onRateChoiceListener.onRateChoice((RateChoice)v.getTag());
            }
        };
    }

    /**
     * The title becomes "<app name> Feedback".
     */
    public RatingDialog(Context context) {
        super(String.format("%1$s Feedback", context.getString(R.string.app_name)));
    }

    public RatingDialog(ParcelReader parcelReader) {
        super(parcelReader);
    }

    public interface OnRateChoiceListener {
        void onRateChoice(RateChoice choice);
    }

    public enum RateChoice implements Displayable {
        /**
         * The ids are what RatingManager stores; 0 is its default for "no choice yet", so ids must
         * stay nonzero and unique, and REMIND_LATER's id 3 is the one it still lets reprompt.
         */
        LIKE("I love it!", 1), DISLIKE("Something's not quite right", 2), REMIND_LATER("Remind me later", 3), DONT_ASK_AGAIN("Don't ask again", 4);

        private final String _title;
        private final int _id;

        RateChoice(String title, int id) {
            _title = title;
            _id = id;
        }

        public String getDisplayableName() {
            return _title;
        }

        public int getId() {
            return _id;
        }
    }
}
