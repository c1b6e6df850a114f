/*
 * Field-only holder of an int enable and mode, status, dns and secondary_dns strings.
 */
package com.fenletro.cloud;

class mcld_cls_dns {
	int enable;
	String mode;
	String status;
	String dns;
	String secondary_dns;
}
