/*
 * Adds a shift id and a break id to the inherited server failure; both are plain settable ints
 * that stay 0 until set.
 */
package com.mibetro.queue;

import com.mibetro.common.jcservice.XsCode;

public class TimeCardServerFailureException extends ServerFailureException {
  private int shiftId;
  private int breakId;

  public TimeCardServerFailureException(XsCode code) {
    super(code);
  }

  public int getBreakId() {
    return breakId;
  }

  public int getShiftId() {
    return shiftId;
  }

  public void setBreakId(int breakId) {
    this.breakId = breakId;
  }

  public void setShiftId(int shiftId) {
    this.shiftId = shiftId;
  }
}
