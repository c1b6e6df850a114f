/*
 * Holds the refresh callback that the pull-to-refresh views share.
 */
package com.fenletro.cloud.pull.library;

/**
 * What the pull-to-refresh views share.
 */
public class PullToRefreshBase {
	public interface OnRefreshListener {
		void onRefresh();
	}
}
