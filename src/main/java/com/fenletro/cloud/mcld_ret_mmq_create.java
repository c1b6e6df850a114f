/*
 * Adds nothing to mcld_ret; its own class is the only content.
 */
package com.fenletro.cloud;

class mcld_ret_mmq_create extends mcld_ret {
};
