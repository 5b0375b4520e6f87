/*
 * A Glide request listener that hides a progress bar once an image load ends, whether it succeeded
 * or failed.
 */
package com.mibetro.ui.wo.notes;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class HideProgressListener implements RequestListener<Drawable> {

    private final ProgressBar _progressBar;

    public HideProgressListener(ProgressBar progressBar) {
        _progressBar = progressBar;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean b) {
        _progressBar.setVisibility(View.GONE);
        // Returning false lets Glide continue its normal handling of the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean b) {
        _progressBar.setVisibility(View.GONE);
        return false;
    }
}
