package com.fenletro.cloud;

/**
 * Segment times are long, unlike the int seconds in mcld_cls_wtime.
 */
class mcld_cls_segs
{
	// 文件序列号
	int cluster_id;
	int seg_id;
	
	// 段 UTC 类型的时间
	long start_time;
	long end_time;
	
	// 段标志
	int flag; // 1: 手动录像； 2：报警录像

}
