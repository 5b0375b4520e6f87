/*
 * Queues a change to the employees assigned to a work order, sent with a team id and one element
 * per AssignmentDif. The same StorageId serves as both the message's primary id and the work order
 * to look up.
 */
package com.mibetro.wo.update;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;

import java.util.ArrayList;
import java.util.List;

public class WOUpdateEmployeesMessage extends BaseWOUpdateMessage {

    List<AssignmentDif> dif;

    public WOUpdateEmployeesMessage(StorageId idPrimary,
                                    List<AssignmentDif> dif,
                                    int teamId) {
        super(idPrimary, idPrimary);
        this.dif = dif;
        this.teamId = teamId;
    }

    int teamId;

    private WOUpdateEmployeesMessage(ParcelReader parcelReader) {
        super(parcelReader);
        // The read order mirrors writeToParcel: the list first, then the team id.
        dif = parcelReader.readTypedList();
        teamId = parcelReader.readInt();
    }

    @Override
    public void fillRequest(XmlRequest request) {
        super.fillRequest(request);
        // Each change becomes an "e" element with the employee id, the primary flag and the update
        // mode; an empty list sends only the team and work-order attributes.
        request.attribute("xt", teamId);
        for (AssignmentDif assignmentDif : dif) {
            request.startTag("e");
            request.attribute("xe", assignmentDif.getServerId());
            request.attribute("p", assignmentDif.isPrimary());
            request.addRs(assignmentDif.getUpdateMode());
            request.endTag("e");
        }
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);
        parcelWriter.writeTypedList(new ArrayList<>(dif));
        parcelWriter.writeInt(teamId);
    }
}
