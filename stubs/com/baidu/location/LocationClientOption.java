// Stand-in for the Baidu location SDK's LocationClientOption: the settings LocationClient works with.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode mode = LocationMode.Hight_Accuracy;
	boolean openGps;
	String coorType;
	int scanSpan;
	int timeOut = 12000;
	boolean isNeedAddress;
	boolean needDeviceDirect;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Interval between reports in ms; below 1000 a single report is made. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** How long to wait for a first fix (ms) before reporting a failed attempt. */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Ignored here, since BDLocation carries no address; in the Baidu SDK this option adds the
	 * address to each result.
	 */
	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}
}
