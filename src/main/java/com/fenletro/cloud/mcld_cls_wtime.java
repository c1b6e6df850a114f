/*
 * Field-only holder of a wday int and int start and end times.
 */
package com.fenletro.cloud;

class mcld_cls_wtime
{
	int wday;
	int start_time; // 单位为秒, 00:00:00.0 开始的秒数
	int end_time;
}
