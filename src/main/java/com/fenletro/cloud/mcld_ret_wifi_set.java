/*
 * Subclass of mcld_ret for WiFi set, declaring no members of its own.
 */
package com.fenletro.cloud;

class mcld_ret_wifi_set extends mcld_ret
{
}
