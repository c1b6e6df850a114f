/*
 * Subclass of mcld_ret for video set, declaring no members of its own.
 */
package com.fenletro.cloud;

class mcld_ret_video_set extends mcld_ret
{
}
