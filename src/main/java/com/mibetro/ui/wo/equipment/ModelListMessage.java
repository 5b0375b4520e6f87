/*
 * Online list message whose records are Model objects; the base receives its fixed keys.
 */
package com.mibetro.ui.wo.equipment;

import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.equipment.Model;

public class ModelListMessage extends SimpleOnlineListMessage<Model> {
    public ModelListMessage() {
        super("ml", Model.class, "m");
    }
}
