package com.mibetro.gps;

import android.location.Location;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.utils.tools.GpsTools;

public abstract class BaseGpsResultProcessor implements GpsResultProcessor {

	protected final String TAG = getClass().getSimpleName();

	private Location _bestLocation;

  private final Object _locationWait  = new Object();

	private boolean _isFinished = false;
  /**
   * Long.MIN_VALUE until finishAndNotify runs, so callers can tell no result has arrived yet.
   */
  private long _finishTime = Long.MIN_VALUE;

  private void finishAndNotify(){
    synchronized (_locationWait) {
      _isFinished = true;
      _finishTime = CurrentTimeProvider.currentLocalTime();
      _locationWait.notifyAll();
    }
  }

	public final Location getBestLocation() {
		return _bestLocation;
	}

	public final boolean isFinished() {
    synchronized (_locationWait) {
    	return _isFinished;
    }
	}

	@Override
	public boolean isGoodEnough(Location candidate) {
		return (GpsTools.isAccurateFix(candidate) && GpsTools.hasAcceptableTime(candidate))
      ||(getBestLocation()!=null && GpsTools.areTwoFixesPreciseAndNear(getBestLocation(),candidate));//if accuracy is close to the one of best location - by that we allow that both location are fake
	}

	@Override
	public final void onBestLocation(Location bestLocation) {
		Log.d(TAG, "RESULT Got the location: " + String.valueOf(bestLocation));

		_bestLocation = bestLocation;
		if (_bestLocation != null) {
			// First do what we need to.
			processLocation(_bestLocation);
		}

		// It is very important to set the event AFTER the bestLocation was set and is ready for
    // use. The reason is that returned bestLocation above is not synchronized, thus without
    // doing proper setting/reading underlying object will create memory synchronization devils.
		//
		// NOTE: the location can be "null" here.
		finishAndNotify();
	}

	/**
	 * A failure also counts as finished. Waiters wake and get whatever _bestLocation holds, or
	 * null if none was set.
	 */
	@Override
	public final void onFailedToGetLocation() {
    finishAndNotify();
	}

	/**
	 * Returns null on timeout or when no fix was found. An interrupt ends the wait early, like a
	 * timeout. A timeout of 0 waits until notified, per Object.wait.
	 */
	public final Location waitForLocation(long timeoutMillis) {
    synchronized (_locationWait) {
      if (!_isFinished) {
        try {
          _locationWait.wait(timeoutMillis);
        } catch (InterruptedException e) {
          e.printStackTrace();
          Thread.currentThread().interrupt();
        }
      }
    }
    return _bestLocation;
  }

  /**
   * Local time of finishing, read without the lock.
   */
  public final long getFinishTime(){
    return _finishTime;
  }

  /**
	 * Something that derived classes may do beside setting the best location.
	 *
	 * @param bestLocation	argument passed to onBestLocation.
	 */
	public void processLocation(Location bestLocation) {
	}

}
