/*
 * Holds an enable int and an array of mcld_cls_curise_point entries.
 */
package com.fenletro.cloud;

class mcld_ret_curise_get extends mcld_ret {
    int enable;
    mcld_cls_curise_point cls_curise_points[];
};
