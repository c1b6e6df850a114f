package com.fenletro.cloud;

/**
 * A screen that this part of the app only opens.
 */
public class McldActivityNewPlayBack1 extends McldActivity {
}
