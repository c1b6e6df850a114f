/*
 * Holds one int, reboot_needed, on top of the mcld_ret fields.
 */
package com.fenletro.cloud;

class mcld_ret_net_set extends mcld_ret {
    int reboot_needed;
};
