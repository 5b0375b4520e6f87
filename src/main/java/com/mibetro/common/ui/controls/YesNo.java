/*
 * Two-value choice with display names, convertible to and from boolean and listable for pick
 * dialogs.
 */
package com.mibetro.common.ui.controls;

import com.mibetro.common.Displayable;

import java.util.Arrays;
import java.util.List;

public enum YesNo implements Displayable {

    YES("Yes"),
    NO("No");

    private final String _displayableName;

    YesNo(String displayableName) {
        _displayableName = displayableName;
    }

    @Override
    public String getDisplayableName() {
        return _displayableName;
    }

    public static YesNo fromBoolean(boolean yes) {
        return yes ? YesNo.YES : YesNo.NO;
    }

    public boolean toBoolean() {
        return YesNo.YES == this;
    }

    public static List<YesNo> asList() {
        // Order follows declaration, YES then NO, so YES is the first entry when shown in a list.
        return Arrays.asList(YesNo.values());
    }
}
