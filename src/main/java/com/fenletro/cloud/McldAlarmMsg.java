package com.fenletro.cloud;

/**
 * An alarm message kept by McldApp.messageMap.
 */
public class McldAlarmMsg {
}
