/*
 * Holds enable and connect ints plus username and password strings.
 */
package com.fenletro.cloud;

class mcld_ret_box_conf_get extends mcld_ret {
    int enable;
    String username;
    String password;
    int connect;
};
