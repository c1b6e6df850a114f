/*
 * Holds sn, token and frame strings plus an untyped img object.
 */
package com.fenletro.cloud;

class mcld_ret_pic_get extends mcld_ret {
    String sn;
    String token;
    String frame;
    Object img;
};
