/*
 * Holds a total, an mcld_msg array, max and min ids, and a bound.
 */
package com.fenletro.cloud;

class mcld_ret_msgs_get extends mcld_ret {
    int total;
    mcld_msg msgs[];
    int max_id;
    int min_id;
    int bound;
};
