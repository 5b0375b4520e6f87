/*
 * Keeps all the base GPS result processor behavior, adding nothing.
 */
package com.mibetro.gps;

public class FakeLocationResultProcessor extends BaseGpsResultProcessor {

}
