/*
 * Online list message that requests communities, each returned as a generic
 * BaseOnlineListDataObject.
 */
package com.mibetro.ui.wocreate;

import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.messages.SimpleOnlineListMessage;

public class CommunityListMessage extends SimpleOnlineListMessage<BaseOnlineListDataObject> {
    public CommunityListMessage() {
        super("cml", BaseOnlineListDataObject.class, "c");
    }

}
