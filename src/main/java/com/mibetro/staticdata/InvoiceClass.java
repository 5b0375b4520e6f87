/*
 * Invoice class table row carrying only the StaticData id, name and removed fields.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Displayable;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class InvoiceClass extends StaticData implements Displayable {
}
