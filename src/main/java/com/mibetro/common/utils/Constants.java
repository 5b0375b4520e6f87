/*
 * Holds one public string constant used as a broadcast permission name.
 */
package com.mibetro.common.utils;

public class Constants {
	public final static String BROADCAST_PERMISSION = "com.mibetro.ifsm.receiver";

}
