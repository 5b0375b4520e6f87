/*
 * Invoice status read from server XML, carrying a lifecycle State decoded from its integer code.
 * Ids up to a fixed limit count as predefined statuses.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Displayable;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class InvoiceStatus extends StaticData implements Displayable {
    public static final int MAX_PREDEFINED_ID = 255;
    public static final String STATE_FIELD = "state";

    public enum State {
        NotPrepared(1),
        Prepared(2),
        Approved(3),
        Closed(4),
        Cancelled(5);

        private int _state;

        State(int intValue) {
            _state = intValue;
        }

        /**
         * Any code outside 1 to 5 throws instead of returning null, so an unknown s attribute
         * makes updateFromXml fail.
         */
        public static State getStateByInt(int state) {
            for (State current : values()) {
                if (current._state == state) {
                    return current;
                }
            }
            throw new RuntimeException("There is no such _state: " + state);
        }

        public int toInt() {
            return _state;
        }
    }

    @DatabaseField(columnName = STATE_FIELD)
    private State _state;

    public State getState() {
        return _state;
    }

    /**
     * Basic when the server id is at most 255: id 255 is basic, 256 is not, and 0 or a negative id
     * also counts as basic.
     */
    public boolean isBasic() {
        return getServerId() <= MAX_PREDEFINED_ID;
    }

    public boolean isPreparedOrNotPrepared() {
        return State.Prepared == _state || State.NotPrepared == _state;
    }

    @Override
    public void updateFromXml(XmlResponseElement elem) {
        super.updateFromXml(elem);
        _state = State.getStateByInt(elem.getIntAttribute("s"));
    }
}
