/*
 * Collects an appointment window for a work order being created, rejects a start time earlier than
 * the current local time, writes the chosen start and end into the shared CreateWOData and returns
 * that data to the calling screen. It is parcelable, writing parent state before the wizard data.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.wo.create.CreateWOData;

public class AppointmentSelectionModel extends SimpleDateTimeSelectionModel {
    private final CreateWOData _data;

    public AppointmentSelectionModel(CreateWOData data) {
        _data = data;
    }


    @Override
    public String getActivityTitle() {
        return "To Be Scheduled";
    }

    @Override
    public String getDurationLabel() {
        return "Appointment Window";
    }

    @Override
    public void onSave(BaseActivity activity, long startTime, long endTime) {
        // Mutates the same CreateWOData instance the wizard holds, then sends it back under the
        // "data" extra so the caller reads the updated object.
        _data.setAppointmentStart(startTime);
        _data.setAppointmentEnd(endTime);
        Intent data = new Intent();
        IntentHelper.putExtra(data, "data", _data);
        activity.finishWithOK(data);
    }


    @Override
    public boolean showSaveEmptyButton() {
        return true;
    }

    @Override
       public String validate(long startTime, long endTime) {
           // Any start before the current local time fails here, before the parent's checks are
           // run.
           if (startTime < CurrentTimeProvider.currentLocalTime()) {
               return "Start time should be in the future.";
           } else {
               return super.validate(startTime, endTime);
           }
       }

       @Override
       public void writeToParcel(ParcelWriter parcelWriter) {
           super.writeToParcel(parcelWriter);
           parcelWriter.writeMibetroParcelable(_data);
       }

       private AppointmentSelectionModel(ParcelReader parcelReader) {
           super(parcelReader);
           _data = (CreateWOData) parcelReader.readMibetroParcelable();
       }
   }
