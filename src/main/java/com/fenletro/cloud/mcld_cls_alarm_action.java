/*
 * Field-only holder: name, token, seven int settings and a devs string array.
 */
package com.fenletro.cloud;

class mcld_cls_alarm_action {
	String name;
	String token;
	int enable;
	int snapshot_enable;
	int snapshot_interval;
	int io_out_enable;
	int record_enable;
	int pre_record_time;
	int io_alert_time;
	String[] devs;
}
