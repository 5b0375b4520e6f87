/*
 * Lists the three scopes the team work screens can be set to, each with a name for display, a
 * short attribute code and a plural screen title.
 */
package com.mibetro.ui.teamwork;

import com.mibetro.common.Displayable;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;

public enum ScopeType implements Displayable {

    /**
     * MY_TEAMS uses fixed text for both names, while the other two take theirs from terminology
     * values.
     */
    MY_TEAMS(new TerminologyString("My Teams"), "xa", new TerminologyString("My Teams")),
    TEAM(new TerminologyString(TerminologyValues.SERVICE_TEAM), "xt", new TerminologyString(TerminologyValues.SERVICE_TEAMS)),
    DISPATCH_CENTER(new TerminologyString(TerminologyValues.DISPATCH_CENTER), "xpr", new TerminologyString(TerminologyValues.DISPATCH_CENTERS));

    private final TerminologyString _displayableName;
    private final String _xmlAttribute;
    private final TerminologyString _screenTitle;

    ScopeType(TerminologyString displayableName, String xmlAttribute, TerminologyString screenTitle) {
        _displayableName = displayableName;
        _xmlAttribute = xmlAttribute;
        _screenTitle = screenTitle;
    }

    @Override
    public String getDisplayableName() {
        return _displayableName.toString();
    }

    public String getScreenTitle() {
        return _screenTitle.toString();
    }

    /**
     * Returns the code string exactly as given to the constructor.
     */
    public String getXmlAttribute() {
        return _xmlAttribute;
    }

}
