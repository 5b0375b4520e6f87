/*
 * Provides two static helpers for the contact step of the work order wizard. One builds the intent
 * that opens ContactInfoActivity prefilled from CreateWOData, and the other picks one contact from
 * a contact person.
 */
package com.mibetro.ui.wocreate;

import android.content.Context;
import android.content.Intent;

import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.wo.WOCustomerContact;
import com.mibetro.wo.WOCustomerContactPerson;
import com.mibetro.wo.create.CreateWOData;

public class CustomerContactHelper {
    public static DelegatedUIAction<BaseActivity> prepareContactInfoActivity(Context context, CreateWOData data, int requestCode) {
        // Marks the data as having an added contact. ContactInfoActivity's use-existing button
        // clears this again.
        data.setHasAddedContact(true);
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra("person", data.getPersonName());
        intent.putExtra("contact", data.getContact());
        // The name field is editable only when no contact person has been chosen.
        intent.putExtra("editablePerson", data.getPerson() == null);
        IntentHelper.putExtra(intent, "selection_handler", new ContactInfoActivity.WizardHandler(data));
        return new ActivityIntentWrapper(intent,
                                         requestCode);
    }

    public static WOCustomerContact getBestContact(WOCustomerContactPerson person) {
        // Without a preferred contact, fall back by type in the order 1, 3, 2.
        WOCustomerContact[] bestContacts = new WOCustomerContact[3]; 

        // A preferred contact is returned at once, even if others came before it. For the other
        // types, the last contact of each type wins. Example: types 2, 3, 3 with none preferred
        // fill the slots as [null, second type 3, type 2], so the second type 3 contact is
        // returned.
        for (WOCustomerContact contact : person.getContacts()) {
            if (contact.isPrefered()) {
                return contact;
            }
            switch (contact.getType()) {
                case 1:
                    bestContacts[0] = contact;
                    break;
                
                case 2:
                    bestContacts[2] = contact;
                    break;
                
                case 3:
                    bestContacts[1] = contact;
                    break;
            }               
        }
        
        for (int i = 0; i < bestContacts.length; i++) {
        	WOCustomerContact contact = bestContacts[i];
        	if (contact != null) {
        		return contact;
        	}			
		}
        // Reached when no contact is preferred and none has type 1, 2 or 3, which includes an
        // empty contact list.
        return null;
    }
}
