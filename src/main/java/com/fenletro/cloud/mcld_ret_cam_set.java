/*
 * Adds nothing to mcld_ret; only the type sets it apart.
 */
package com.fenletro.cloud;

class mcld_ret_cam_set extends mcld_ret {
};
