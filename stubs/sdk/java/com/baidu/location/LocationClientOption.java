// Stand-in for the location SDK: the settings a LocationClient runs with.
package com.baidu.location;

public class LocationClientOption {
	private boolean openGps;
	private String coorType;
	private int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	boolean isOpenGps() {
		return openGps;
	}

	String getCoorType() {
		return coorType;
	}

	int getScanSpan() {
		return scanSpan;
	}
}
