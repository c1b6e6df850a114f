/*
 * Field-only holder of three booleans, alert, snapshot and record, all false by default.
 */
package com.fenletro.cloud;

class mcld_cls_notify_pub_filter {
	boolean alert;
	boolean snapshot;
	boolean record;
}
