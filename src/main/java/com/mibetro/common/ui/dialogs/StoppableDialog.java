package com.mibetro.common.ui.dialogs;

/**
 * A dialog that tells whether it is being stopped, so that clicks arriving during teardown can
 * be ignored.
 */
public interface StoppableDialog {
    boolean isStopping();
}
