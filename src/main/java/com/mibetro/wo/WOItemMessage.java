/*
 * Update message for a WOItem, handed to the generic child-update base class with tag "i".
 * fillUpdateXml writes the item's ids, comment, disposition, group and fake-assets flag using the
 * same short attribute names WOItem reads back. onHandleResponse then copies the returned
 * concurrency id and description onto the owning work order.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.data.Operation;

public class WOItemMessage extends WOChildUpdateMessage<WOItem> {
    private WOItemMessage(ParcelReader reader) {
        super(reader);
    }

    public WOItemMessage(final Operation operation, final WOItem item) {
        super(operation, item, WOItem.class, "i");
    }

    @Override
    public void fillUpdateXml(final WOItem item, final XmlRequest request) {
        request.attribute("xa", item.getAssetId());
        request.attribute("xt", item.getTaskId());
        request.attribute("xm", item.getModelId());
        request.attribute("c", item.getComment());
        request.attribute("xd", item.getDispositionId());
        request.attribute("g", item.getGroupId());
        // The boolean is encoded as the text "1" or "0", not as a boolean attribute.
        request.attribute("f", item.getFakeAssets() ? "1" : "0");
    }

    @Override
    public void onHandleResponse(XmlResponseElement responseElem, WOItem item, WorkOrder wo) {
        super.onHandleResponse(responseElem, item, wo);
        wo.setConcurrencyId(responseElem.getIntAttribute("pcid"));
        wo.setDescription(responseElem.getAttributeValue("d"));
    }
}
