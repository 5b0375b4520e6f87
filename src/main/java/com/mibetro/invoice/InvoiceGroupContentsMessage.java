/*
 * Online list message with code fg whose f entries become GenericInvoiceItem objects. It also
 * keeps the response's p attribute as the flag for printing the group with its children.
 */
package com.mibetro.invoice;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.SimpleOnlineListMessage;

public class InvoiceGroupContentsMessage extends SimpleOnlineListMessage<GenericInvoiceItem> {
    /**
     * False until a response has been handled.
     */
    private boolean _printGroupWithChildren;

    public InvoiceGroupContentsMessage() {
        super("fg", GenericInvoiceItem.class, "f");
    }

    public boolean getPrintGroupWithChildren() {
        return _printGroupWithChildren;
    }

    @Override
    public void handleCustomResponseAttributes(XmlResponseElement response) {
        super.handleCustomResponseAttributes(response);

        _printGroupWithChildren = response.getBoolAttribute("p");
    }
}
