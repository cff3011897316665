// Stand-in for the Baidu location SDK's LocationClient, the positioning device: start() takes the phone's
// position from Android's LocationManager (last known fix of the network and, with setOpenGps(true), GPS
// providers, then their updates) and hands it on the main thread to every registered listener as a
// BDLocation: the first fix at once, then one report per scan span. With no fix within the time-out a
// failed attempt (coordinates Double.MIN_VALUE) is reported; requestLocation() reports at once. Coordinates
// are passed on as Android gives them (no conversion to the coordinate type set). stop() ends the reports.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;
	private boolean mReported;
	private Location mLast;

	private final LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLast = location;
			if (mStarted && !mReported) {
				mHandler.removeCallbacks(mReport);
				mReport.run();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable mReport = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			mReported = true;
			BDLocation location = mLast != null ? new BDLocation(mLast.getLatitude(), mLast.getLongitude())
					: new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE);
			if (mOption.scanSpan >= 1000) {
				mHandler.postDelayed(this, mOption.scanSpan);
			} else {
				stop();
			}
			for (BDLocationListener l : new ArrayList<>(mListeners)) {
				l.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mReported = false;
		mLast = null;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = mOption.openGps
				? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (mLast == null || l.getTime() > mLast.getTime())) {
					mLast = l;
				}
				lm.requestLocationUpdates(provider, Math.max(mOption.scanSpan, 0), 0, mUpdates, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider on this phone
			}
		}
		mHandler.postDelayed(mReport, mLast != null ? 0 : mOption.timeOut);
	}

	/** Asks for a fix now: it is reported at once, then one per scan span as before (1 if the client is not started). */
	public int requestLocation() {
		// Only 1 or 0 is returned here. The Baidu SDK also returns 2 when no listener is
		// registered and 6 when requests come too close together.
		if (!mStarted) {
			return 1;
		}
		mHandler.removeCallbacks(mReport);
		mHandler.post(mReport);
		return 0;
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mReport);
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(mUpdates);
	}
}
