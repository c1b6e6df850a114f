/*
 * Field-only holder of five strings: mac, type, status, mode and name.
 */
package com.fenletro.cloud;

class mcld_cls_net_info {
	String mac;
	String type;
	String status;
	String mode;
	String name;
}
