/*
 * Adds nothing to mcld_ret; the subclass exists as a type.
 */
package com.fenletro.cloud;

class mcld_ret_box_set extends mcld_ret {
};
