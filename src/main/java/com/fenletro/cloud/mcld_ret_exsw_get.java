/*
 * Holds one int, enable, on top of the mcld_ret fields.
 */
package com.fenletro.cloud;

class mcld_ret_exsw_get extends mcld_ret {
    int enable;
};
