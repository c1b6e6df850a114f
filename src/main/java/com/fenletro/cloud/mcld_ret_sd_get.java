/*
 * Holds enable, capacity, availableSize and usage ints plus a status string.
 */
package com.fenletro.cloud;

class mcld_ret_sd_get extends mcld_ret {
    int enable;
    String status;
    int capacity;
    int availableSize;
    int usage;
}
