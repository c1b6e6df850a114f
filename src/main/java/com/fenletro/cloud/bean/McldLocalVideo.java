/*
 * Serializable holder of five public strings: picture and video addresses, duration, serial number
 * and date.
 */
package com.fenletro.cloud.bean;

import java.io.Serializable;

public class McldLocalVideo implements Serializable {

	/**
	 * 本地文件信息
	 */
	private static final long serialVersionUID = 342130752123497011L;
	public String picAddress;
	public String videoAddress;
	public String duration;
	public String serialNumber;
	public String date;
}
