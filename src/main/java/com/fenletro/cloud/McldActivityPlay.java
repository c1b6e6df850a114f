/*
 * A live-view screen that holds a static snapshot-click counter.
 */
package com.fenletro.cloud;

/**
 * The live view screen, which this part of the app only names; mClickTimes counts its snapshot
 * clicks.
 */
public class McldActivityPlay extends McldActivity {
	public static int mClickTimes;
}
