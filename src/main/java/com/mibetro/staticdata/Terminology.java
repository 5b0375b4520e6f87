/*
 * Stores terminology entries as their own ORMLite table, adding no fields to StaticData.
 */
package com.mibetro.staticdata;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Terminology extends StaticData {
}
