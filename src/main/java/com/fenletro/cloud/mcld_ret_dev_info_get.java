/*
 * Holds eight device strings, a subset of the fields in mcld_dev.
 */
package com.fenletro.cloud;

class mcld_ret_dev_info_get extends mcld_ret {
    String sn;
    String type;
    String mfc;
    String model;
    String cap;
    String ver;
    String name;
    String logo;
};
