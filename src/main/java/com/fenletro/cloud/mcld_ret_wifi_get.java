/*
 * Subclass of mcld_ret for WiFi get, adding one smart_wifi status string.
 */
package com.fenletro.cloud;

class mcld_ret_wifi_get extends mcld_ret
{
  String smart_wifi;// smartconfig 等待状态{ok|wait}
}
