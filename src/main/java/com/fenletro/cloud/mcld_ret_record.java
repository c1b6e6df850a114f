/*
 * Adds nothing to mcld_ret; only the type differs from the base.
 */
package com.fenletro.cloud;

class mcld_ret_record extends mcld_ret {
};
