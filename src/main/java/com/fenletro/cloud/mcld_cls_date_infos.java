package com.fenletro.cloud;

/**
 * Both fields are int, so date holds seconds rather than milliseconds.
 */
class mcld_cls_date_infos {
	/**
	 * 某天记录情况，该天0点的时间戳
	 */
	int date;
	/**
	 * 这天录像情况, 0: 无录像，1：有录像, 2: 有录像(sd卡录像)
	 */
	int info;
}
