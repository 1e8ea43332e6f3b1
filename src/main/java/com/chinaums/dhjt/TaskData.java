/*
 * Serializable record of one delivery task, filled field by field from server replies; latitude
 * and longitude stay 0.0 unless something sets them.
 */
package com.chinaums.dhjt;

import java.io.Serializable;

/**
 * 一条派送任务
 */
public class TaskData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String orderno;
	public String address;
	public String people;
	public String peopletel;
	public String orderdate;
	public double latitude;
	public double longitude;
}
