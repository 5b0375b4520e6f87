/*
 * Queued offline message holding one GPS fix and its request data, tied to the work order storage
 * id taken from that data. The constructor records local and server time at creation, so a later
 * send still reports when the fix was made. fillRequest writes the location, altitude, both times,
 * the reason code and reference, and the linked work order's server id under the "g" tag.
 * Parcelling writes the times, provider, location and request data after the base fields, and the
 * private reader constructor reads them back in the same order.
 */
package com.mibetro.gps;

import android.location.Location;

import com.mibetro.MibetroContext;
import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.utils.tools.StringTools;

/**
 * The class holds GPS fix along with the information where it has come from.
 */
public class GpsFixMessage extends BaseOfflineMessage {

	private final Location _location;
	
	private final String _provider;

	private final long _localTime;
	private final long _serverTime;
	private final GpsRequestData _requestData;

	public GpsFixMessage(Location location, GpsRequestData data, MibetroContext context) {
		super(data.getWoStorageId());
		_location = location;
		_provider = location.getProvider();
		_requestData = data;
		_localTime = CurrentTimeProvider.currentLocalTime();
		_serverTime = context.currentServerTime();
	}

	private static final int METERS_IN_KM = 1000;
	private static final int SECONDS_IN_HOUR = 60 * 60;
	public static final float MIN_SPEED_FOR_HEADING_IN_MILES_PER_HOUR = 3;

	/**
	 * Uses 1.6 km per mile, so 10 m/s gives 10 * 3600 / 1600 = 22.5 mph.
	 */
	public static float getSpeedAsMilesPerHour(float metersPerSecond) {
		return metersPerSecond * SECONDS_IN_HOUR / (1.6f * METERS_IN_KM);
	}

	@Override
	public void fillRequest(XmlRequest request) {
		GpsMessageHelper.addLocationAttrs(request, _location);
		// Sends 0 for altitude when the fix has none.
		request.attribute("a", _location.hasAltitude() ? _location.getAltitude() : 0);
		request.attributeServerTime("tg", _serverTime);
		request.attributeLocalTime("tl", _localTime);
		request.attribute("r", _requestData.getReasonCode());
		// The reason reference is cut to at most 64 characters.
		request.attribute("rf", StringTools.truncateString(_requestData.getReasonRef(), 64));
		// Looks up the work order only when a dependent storage id is set.
		if (getDependentWOStorageId() != null) {
			request.attribute("xw", getContext().getWorkOrderManager().getAnyWOByStorageId(getDependentWOStorageId())
					.getServerId());
		}
	}

	@Override
	public String getTagName() {
		return "g";
	}

  /**
   * Reads the fields in the order writeToParcel writes them, after the base class has read its
   * own.
   */
  private GpsFixMessage(ParcelReader in) {
    super(in);
    _localTime = in.readLong();
    _serverTime = in.readLong();
    _provider = in.readString();
    _location = (Location) in.readParcelable();
    _requestData = (GpsRequestData) in.readMibetroParcelable();
  }

  @Override
  public void writeToParcel(ParcelWriter dest) {
    super.writeToParcel(dest);
    dest.writeLong(_localTime);
    dest.writeLong(_serverTime);
    dest.writeString(_provider);
    dest.writeParcelable(_location,0);
    dest.writeMibetroParcelable(_requestData);
  }
}
