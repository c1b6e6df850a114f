/*
 * Subclass of mcld_ret for video get, declaring no members of its own.
 */
package com.fenletro.cloud;

class mcld_ret_video_get extends mcld_ret
{
}
