/*
 * Supplies the fields of a location message. getReasonCode turns the GpsReason code into a
 * one-character string, and getReasonRef appends the optional extra text to the reason's display
 * text. The private parcel constructor reads the fields back in the same order writeToParcel
 * writes them.
 */
package com.mibetro.gps;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;

import java.io.Serializable;

/**
 * Reason, optional extra text and work-order id for one location message. It is written through
 * both MibetroParcelable and Serializable.
 */
public class GpsRequestData implements MibetroParcelable, Serializable {
    private final GpsReason _gpsReason;
    private final String _additionalMessage;
    private final StorageId _woStorageId;


    public GpsRequestData(GpsReason gpsReason) {
        // No extra text and no work-order id.
        this(gpsReason, null, null);
    }

    public GpsRequestData(GpsReason gpsReason, String additionalMessage, StorageId woStorageId) {
        _gpsReason = gpsReason;
        _additionalMessage = additionalMessage;
        _woStorageId = woStorageId;
    }

    public String getReasonCode() {
        return String.valueOf(_gpsReason.getCode());
    }

    public String getReasonRef() {
        String gpsMessage = _gpsReason.getReason();
        // START_REASON with extra "late" gives "Started: late". When Tools.isEmpty reports the
        // extra as empty, the reason text is returned unchanged.
        if (!Tools.isEmpty(_additionalMessage)) {
            gpsMessage += ": " + _additionalMessage;
        }
        return gpsMessage;
    }

    public StorageId getWoStorageId() {
        return _woStorageId;
    }

    /**
     * The read order of reason, message, then storage id must match writeToParcel exactly.
     */
    private GpsRequestData(ParcelReader parcel) {
        _gpsReason = (GpsReason)parcel.readSerializable();
        _additionalMessage= parcel.readString();
        _woStorageId = (StorageId)parcel.readSerializable();
    }

    @Override
    public void writeToParcel(ParcelWriter parcel) {
        parcel.writeSerializable(_gpsReason);
        parcel.writeString(_additionalMessage);
        parcel.writeSerializable(_woStorageId);
    }
}
