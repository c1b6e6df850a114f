package com.fenletro.cloud;

/**
 * A screen that this part of the app only opens.
 */
public class McldActivityWizardAddDevOffline extends McldActivity {
}
