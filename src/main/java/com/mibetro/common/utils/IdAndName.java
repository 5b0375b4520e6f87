/*
 * Pairs an integer id with a name; it can be built directly, from a StaticData entry's server id
 * and displayable name, or from a parcel. Equality and hashing use only the id, so two instances
 * with the same id but different names are equal and collide in sets and maps. The name only feeds
 * display and toString. There are no setters, so values stay as constructed.
 */
package com.mibetro.common.utils;

import com.mibetro.common.Displayable;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.staticdata.StaticData;

public final class IdAndName implements MibetroParcelable, Displayable{
	private int _id;
	private String _name;

	public IdAndName(int id, String name){
		_id = id;
		_name = name;
	}

    public IdAndName(StaticData staticData) {
        this(staticData.getServerId(), staticData.getDisplayableName());
    }

    /**
     * Reads the id and then the name, in the same order writeToParcel writes them; changing the
     * order on either side would misread the stream.
     */
    private IdAndName(ParcelReader reader) {
        _id = reader.readInt();
        _name = reader.readString();
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString(){
		return "IdAndName{" +
				"_id=" + _id +
				", _name='" + _name + '\'' +
				'}';
	}

    @Override
    public String getDisplayableName() {
        return _name;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeInt(_id);
        writer.writeString(_name);
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof IdAndName)) return false;

		IdAndName idAndName = (IdAndName) o;

		return _id == idAndName._id;
	}

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which compares only the id.
        return _id;
    }
}
