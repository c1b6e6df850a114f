/*
 * Field-only holder of ssid, wps and encrypt strings plus signal_level, quality and connect ints.
 */
package com.fenletro.cloud;

class mcld_cls_wifi {
	String ssid;
	String wps;
	int signal_level;
	int quality;
	String encrypt;
	int connect;
}
