package com.fenletro.cloud;

import android.os.Handler;

class mcld_ctx {
	private long id; // 不可改变的消息编号
	protected boolean isCancelled = false;
	private static long count = 0; 
	Object refer;
	public mcld_ctx()
	{
		// Ids rise by one per construction, starting at 1, shared across all subclasses.
		count ++;
		id = count;
	}
	public long getId()
	{
		return id;
	}
	String sn; // in 设备序列号
	Handler handler; //in 回调句柄
	Integer timeout; // in 设置回调超时
};
