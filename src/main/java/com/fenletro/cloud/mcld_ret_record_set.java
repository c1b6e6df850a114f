/*
 * Adds nothing to mcld_ret; the class type is what it carries.
 */
package com.fenletro.cloud;

class mcld_ret_record_set extends mcld_ret {
};
