/*
 * Links each kind of custom-field owner to its actor type, to the StaticData subclass holding its
 * field definitions and to the class holding its field values. This lets code go from a
 * definition's getParentType to the matching classes.
 */
package com.mibetro.staticdata;

import com.mibetro.data.ActorType;
import com.mibetro.wo.BaseCustomField;
import com.mibetro.wo.InvoiceCustomField;
import com.mibetro.wo.SiteCustomField;
import com.mibetro.wo.WorkOrderCustomField;

public enum CustomFieldParentType {
    WORK_ORDER(ActorType.WORK_ORDER, WOCustomFieldMetaData.class, WorkOrderCustomField.class),
    SITE(ActorType.SITE, SiteCustomFieldMetaData.class, SiteCustomField.class),
    INVOICE(ActorType.INVOICE, InvoiceCustomFieldMetaData.class, InvoiceCustomField.class);

    private final ActorType _actorType;
    private final Class<? extends BaseCustomField> _valueClass;
    private final Class<? extends BasicCustomFieldMetaData> _metadataClass;

    /**
     * The metadata class comes before the value class in the arguments, the reverse of the field
     * declarations, so new constants must follow the argument order.
     */
    CustomFieldParentType(ActorType actorType, Class<? extends BasicCustomFieldMetaData> metadataClass,
                          Class<? extends BaseCustomField> valueClass) {
        _actorType = actorType;
        _valueClass = valueClass;
        _metadataClass = metadataClass;
    }

    public ActorType getActorType() {
        return _actorType;
    }

    public Class<? extends BasicCustomFieldMetaData> getMetadataClass() {
        return _metadataClass;
    }

    public Class<? extends BaseCustomField> getValueClass() {
        return _valueClass;
    }
}
