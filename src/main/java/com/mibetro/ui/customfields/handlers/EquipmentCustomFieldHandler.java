/*
 * Stores an edited equipment attribute value. saveValue first normalizes FLOAT and MONEY values.
 * For the UPDATE equipment action it then sends an "ai" request online carrying the operation the
 * base class chose; for any other action it only sets the value on the in-memory attribute. The
 * equipment id, action and attribute travel in the parcel after the base fields.
 */
package com.mibetro.ui.customfields.handlers;

import com.mibetro.MibetroContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.utils.tools.Validation;
import com.mibetro.data.Operation;
import com.mibetro.staticdata.CustomFieldType;
import com.mibetro.ui.customfields.CustomFieldMetaDataHolder;
import com.mibetro.ui.wo.equipment.BaseWOEquipmentActivity;

public class EquipmentCustomFieldHandler extends EditCustomFieldHandler {
	private final BaseWOEquipmentActivity.AttributeDataHolder _attribute;
	private final BaseWOEquipmentActivity.EquipmentAction _type;
	private final int _equipmentId;

	public EquipmentCustomFieldHandler(CustomFieldMetaDataHolder metaData, BaseWOEquipmentActivity.AttributeDataHolder attribute, int equipmentId, BaseWOEquipmentActivity.EquipmentAction action) {
		super(metaData, "Equipment");
		_attribute = attribute;
		_type = action;
		_equipmentId = equipmentId;
	}

	public EquipmentCustomFieldHandler(ParcelReader reader) {
		super(reader);
		_equipmentId = reader.readInt();
		// Read in the same order writeToParcel writes them: the id, then the action as an int,
		// then the attribute.
		_type = BaseWOEquipmentActivity.EquipmentAction.getFromInt(reader.readInt());
		_attribute = (BaseWOEquipmentActivity.AttributeDataHolder) reader.readMibetroParcelable();
	}

	public BaseWOEquipmentActivity.AttributeDataHolder getAttribute() {
		return _attribute;
	}

	public int getEquipmentId() {
		return _equipmentId;
	}

	public BaseWOEquipmentActivity.EquipmentAction getType() {
		return _type;
	}

	@Override
	public void saveValue(final MibetroContext context, String newValue, final Operation operation) throws Exception {
		if (_attribute.getDataType() == CustomFieldType.FLOAT) {
			// Scale 4 for FLOAT and 2 for MONEY, matching the 4 and 2 given to the input filters
			// of FloatField and MoneyField.
			newValue = Validation.normalizeDecimalValue(newValue, 4);
		} else if (_attribute.getDataType() == CustomFieldType.MONEY) {
			newValue = Validation.normalizeDecimalValue(newValue, 2);
		}
		// The operation is used only in this branch; the else branch ignores it.
		if (_type == BaseWOEquipmentActivity.EquipmentAction.UPDATE) {
			// newValue is reassigned above, so the anonymous class below can only capture this
			// final copy.
			final String newValue1 = newValue;
			BaseSingleMessage message = new BaseSingleMessage() {
				public void fillRequest(XmlRequest request) {
					request.addRs(operation);
					request.attribute("pid", _equipmentId);
					request.attribute("xa", _attribute.getMetaDataId());
					request.attribute("v", newValue1);
					request.attribute("cid", _attribute.getCid());
				}

				public String getTagName() {
					return "ai";
				}

				public void handleResponse(XmlResponseElement response) {
					super.handleResponse(response);
				}
			};
			context.getMessageManager().sendMessageOnline(message);
		} else {
			// An empty value is stored as null, so a DELETE outcome clears the attribute.
			_attribute.setValue(newValue.length() == 0 ? null : newValue);
		}
	}

	public void writeToParcel(ParcelWriter writer) {
		super.writeToParcel(writer);
		writer.writeInt(_equipmentId);
		writer.writeInt(_type.toInt());
		writer.writeMibetroParcelable(_attribute);
	}
}
