/*
 * Holds one employee change for a work order's assignment list: the employee's server id and
 * displayable name copied from an EmployeeInfo, whether that employee is primary, and the
 * Operation to apply. Instances can be written to and rebuilt from a parcel, so each change is
 * kept along with the queued message that carries it.
 */
package com.mibetro.wo.update;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.data.Operation;
import com.mibetro.wo.create.EmployeeInfo;

public class AssignmentDif implements MibetroParcelable {
    private final int _serverId;
    private final boolean _isPrimary;
    private final Operation _updateMode;
    private final String _name;

    /**
     * Copies the id and name at construction, so later edits to the EmployeeInfo do not change
     * this record.
     */
    public AssignmentDif(EmployeeInfo employeeInfo, boolean isPrimary, Operation updateMode) {
        _serverId = employeeInfo.getServerId();
        _isPrimary = isPrimary;
        _updateMode = updateMode;
        _name = employeeInfo.getDisplayableName();
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; reordering either side breaks
     * restoring.
     */
    private AssignmentDif(ParcelReader parcelReader) {
        _serverId = parcelReader.readInt();
        _isPrimary = parcelReader.readBool();
        _updateMode = (Operation)parcelReader.readSerializable();
        _name = parcelReader.readString();
    }

    public String getName() {
        return _name;
    }

    public int getServerId() {
        return _serverId;
    }

    public Operation getUpdateMode() {
        return _updateMode;
    }

    public boolean isPrimary() {
        return _isPrimary;
    }

    @Override
    public String toString() {
        return "AssignmentDif{" +
                "_serverId=" + _serverId +
                ", _isPrimary=" + _isPrimary +
                ", _updateMode=" + _updateMode +
                ", _name='" + _name + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        parcelWriter.writeInt(_serverId);
        parcelWriter.writeBool(_isPrimary);
        parcelWriter.writeSerializable(_updateMode);
        parcelWriter.writeString(_name);
    }
}
