/*
 * Holds one untyped obj field on top of the mcld_ret fields.
 */
package com.fenletro.cloud;

class mcld_ret_send_msg extends mcld_ret {
    Object obj;
};
