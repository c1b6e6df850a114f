/*
 * Holds one url string on top of the mcld_ret fields.
 */
package com.fenletro.cloud;

class mcld_ret_play extends mcld_ret {
    String url;
};
