/*
 * Pairs an optional label with an error message; UIFiltersList adds one with a null label for its
 * list-wide rule.
 */
package com.mibetro.common.ui.filters;

public class ValidationResult {
    private final String _label;
    private final String _errorMessage;

    public ValidationResult(String label, String errorMessage) {
        _label = label;
        _errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public String getLabel() {
        return _label;
    }
}
