/*
 * Field-only holder of an int enable and mode, status, ip, mask and gateway strings.
 */
package com.fenletro.cloud;

class mcld_cls_ip {
	int enable;
	String mode;
	String status;
	String ip;
	String mask;
	String gateway;
}
