/*
 * Field-only pair: an sn string and an int online value.
 */
package com.fenletro.cloud;

class mcld_cls_ipcs {
	String sn;
	int online;
}
