/*
 * Base for editors that edit in a separate activity: subclasses only build the intent.
 * createFutureEditActionWrapper wraps that intent and the request code in an ActivityIntentWrapper
 * for the caller to show. The method is final, so every subclass starts its screen this way.
 */
package com.mibetro.common.ui.filters;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;

public abstract class SimpleFilterEditor<FilterT extends UIFilterWithEditor>
        implements UIFilterEditor<FilterT> {

    /*** UIFilterEditor ***/

    public final DelegatedUIAction createFutureEditActionWrapper(FilterT filter,
                                                                 Context context, int requestCode) {
        Intent editIntent = createEditIntent(filter, context);
        return new ActivityIntentWrapper(editIntent, requestCode);
    }

    /*** Abstract methods ***/

    public abstract Intent createEditIntent(FilterT filter, Context context);
}
