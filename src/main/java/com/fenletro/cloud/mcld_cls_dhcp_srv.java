/*
 * Field-only holder: an int enable plus start_ip, end_ip and gateway strings.
 */
package com.fenletro.cloud;

class mcld_cls_dhcp_srv {
	int enable;
	String start_ip;
	String end_ip;
	String gateway;
}
