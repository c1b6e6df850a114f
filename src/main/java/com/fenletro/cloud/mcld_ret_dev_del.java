/*
 * Adds nothing to mcld_ret; the type is all it adds.
 */
package com.fenletro.cloud;

class mcld_ret_dev_del extends mcld_ret {
};
