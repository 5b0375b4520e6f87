/*
 * Contract for anything that can show a running task's progress message.
 */
package com.mibetro.common.ui.asynctask;

public interface TaskProgressDisplay {
    void setProgressMessage(final String progressMsg);
}
