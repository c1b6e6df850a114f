/*
 * Holds a device sn and an array of mcld_msg entries.
 */
package com.fenletro.cloud;

class mcld_ret_msg_watch extends mcld_ret {
    String sn;
    mcld_msg msgs[];
};
