/*
 * Persisted note on a work order, holding text or binary content, a displayable name, two
 * timestamps and two single-letter type codes. updateFromXmlResponse fills it from a server
 * element. When the server flags the text as truncated, it records the received length so
 * hasMoreText can report that more text exists. The copy constructor duplicates every field
 * through set. The two nested enums map code letters to constants and back, and throw on any
 * unknown code.
 */
package com.mibetro.wo;

import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class WONote extends WOChild {
    /**
     * Column names used by the DatabaseField annotations below, so queries can refer to the same
     * strings.
     */
    public static final String LAST_UPDATE_FIELD = "lastUpdate";
    public static final String DISPLAYABLE_NAME_FIELD = "displayableName";
    public static final String SERVER_TIME_FIELD = "serverTime";
    public static final String NOTE_TEXT_FIELD = "noteText";
    public static final String IS_TRUNCATED_FIELD = "truncated";
    public static final String TRUNCATION_POSITION_FIELD = "truncationPosition";
    public static final String MEDIA_TYPE_FIELD = "mediaType";
    public static final String NOTE_TYPE_FIELD = "noteType";
    public static int TRUNCATION_LENGTH = 128;
    @DatabaseField(columnName = DISPLAYABLE_NAME_FIELD)
    private String _displayableName;
    @DatabaseField(columnName = LAST_UPDATE_FIELD)
    private long _lastUpdate;
    @DatabaseField(columnName = SERVER_TIME_FIELD)
    private long _serverTime;
    @DatabaseField(columnName = NOTE_TEXT_FIELD)
    private String _noteText;
    @DatabaseField(columnName = IS_TRUNCATED_FIELD)
    private boolean _truncated;
    /**
     * Length of the received text when the note text is truncated.
     */
    @DatabaseField(columnName = TRUNCATION_POSITION_FIELD)
    private int _truncationPosition = 0;
    @DatabaseField(columnName = MEDIA_TYPE_FIELD)
    private MediaType _mediaType;
    @DatabaseField(columnName = NOTE_TYPE_FIELD)
    private NoteType _noteType;

    /**
     * No column name is given, so ORMLite uses its default name for this field.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] _binary;

    public WONote() {
    }

    /**
     * Copies field by field. _binary is shared with p, not duplicated, so changing the array's
     * contents affects both notes.
     */
    public WONote(final WONote p) {
        set(p);
    }

    private void set(final WONote p) {
        // Parent fields are copied first through WOChild.set.
        super.set(p);
        _binary = p._binary;
        _displayableName = p._displayableName;
        _noteText = p._noteText;
        _lastUpdate = p._lastUpdate;
        _mediaType = p._mediaType;
        _noteType = p._noteType;
        _serverTime = p._serverTime;
        _truncated = p._truncated;
        _truncationPosition = p._truncationPosition;
    }

    public byte[] getBinary() {
        return _binary;
    }

    public String getDisplayableName() {
        return _displayableName;
    }

    public long getLastUpdate() {
        return _lastUpdate;
    }

    public MediaType getMediaType() {
        return _mediaType;
    }

    public String getNoteText() {
        return _noteText;
    }

    public NoteType getNoteType() {
        return _noteType;
    }

    public long getServerTime() {
        return _serverTime;
    }

    public int getTruncationPosition() {
        return _truncationPosition;
    }

    /**
     * True only for TEXT notes that the server marked truncated and whose received text was
     * non-empty. A truncated note with empty text has position 0 and so reports no more text.
     */
    public boolean hasMoreText() {
        return (_mediaType == MediaType.TEXT) && (_truncationPosition != 0) && (_truncated);
    }

    public boolean isTruncated() {
        return _truncated;
    }

    public void setBinary(final byte[] binary) {
        _binary = binary;
    }

    public void setDisplayableName(final String displayableName) {
        _displayableName = displayableName;
    }

    public void setLastUpdate(final long lastUpdate) {
        _lastUpdate = lastUpdate;
    }

    public void setMediaType(final MediaType mediaType) {
        _mediaType = mediaType;
    }

    public void setNoteText(final String noteText) {
        _noteText = noteText;
    }

    public void setNoteType(final NoteType noteType) {
        _noteType = noteType;
    }

    public void setServerTime(final long serverTime) {
        _serverTime = serverTime;
    }

    public void setTruncated(final boolean truncated) {
        _truncated = truncated;
    }

    public void setTruncationPosition(final int truncationPosition) {
        _truncationPosition = truncationPosition;
    }

    /**
     * Fill note info with data from xml
     */
    @Override
    public void updateFromXmlResponse(final XmlResponseElement noteInfoXml) {
        super.updateFromXmlResponse(noteInfoXml);
        // Only the fields read here are refreshed. _serverTime and _binary keep their current
        // values.
        _lastUpdate = noteInfoXml.getDateAttribute("d");
        _displayableName = noteInfoXml.getAttributeValue("b");
        _noteText = noteInfoXml.getAttributeValue("n");
        // fromString throws on an unknown or missing code, which aborts the update part-way, after
        // the fields above have already been set.
        _mediaType = MediaType.fromString(noteInfoXml.getAttributeValue("m"));
        _noteType = NoteType.fromString(noteInfoXml.getAttributeValue("t"));
        _truncated = noteInfoXml.getBoolAttribute("l");
        // The position is set only when truncated, so a later untruncated response leaves the old
        // position in place. hasMoreText still returns false then, because _truncated is false.
        if (_truncated) {
            _truncationPosition = _noteText.length();
        }
    }

    public enum NoteType {
        ATTENTION('A'),
        COMPLETION('C'),
        ON_HOLD('H'),
        CANCEL('N'),
        REGULAR('R'),
        REOPEN('O'),
        ACCEPT('T'),
        START('S'),
        PAUSE('P');

        private static final String TAG = "NoteType";
        private final Character _type;

        NoteType(final Character type) {
            _type = type;
        }

        /**
         * Matches the one-letter code from toString, not the constant name. For example, "H" gives
         * ON_HOLD, while "ON_HOLD" or null matches nothing and throws.
         */
        public static NoteType fromString(final String type) {
            for (final NoteType t : NoteType.values()) {
                if (t.toString().equals(type)) {
                    return t;
                }
            }
            Log.e(TAG + " fromString", "not supported " + type + "  by NoteType");
            throw new RuntimeException(TAG + " fromString not supported " + type + "  by NoteType");
        }

        @Override
        public String toString() {
            // The single code letter, used both for parsing and for sending to the server.
            return Character.toString(_type);
        }
    }

    public enum MediaType {
        TEXT('T'),
        PICTURE('P'),
        VOICE('V');

        private static final String TAG = "MediaType";
        private final Character _type;

        MediaType(final Character type) {
            _type = type;
        }

        /**
         * Same lookup as NoteType.fromString: "P" gives PICTURE, and any unlisted code throws.
         */
        public static MediaType fromString(final String type) {
            for (final MediaType t : MediaType.values()) {
                if (t.toString().equals(type)) {
                    return t;
                }
            }
            Log.e(TAG + " fromString", "not supported " + type + "  by MediaType");
            throw new RuntimeException(TAG + " fromString not supported " + type + "  by MediaType");
        }

        @Override
        public String toString() {
            return Character.toString(_type);
        }
    }
}
