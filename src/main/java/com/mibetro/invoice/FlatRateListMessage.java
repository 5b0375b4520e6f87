/*
 * Online list message built with code fl and element f, yielding GenericInvoiceItem entries.
 */
package com.mibetro.invoice;

import com.mibetro.common.messages.SimpleOnlineListMessage;

public class FlatRateListMessage extends SimpleOnlineListMessage<GenericInvoiceItem> {
    public FlatRateListMessage() {
        super("fl", GenericInvoiceItem.class, "f");
    }
}
