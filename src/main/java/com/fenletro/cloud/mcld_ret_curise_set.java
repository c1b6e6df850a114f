/*
 * Adds nothing to mcld_ret; its type alone is the content.
 */
package com.fenletro.cloud;

class mcld_ret_curise_set extends mcld_ret {
};
