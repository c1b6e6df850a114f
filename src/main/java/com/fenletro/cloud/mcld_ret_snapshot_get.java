/*
 * Subclass of mcld_ret for snapshots, adding a URL string and a token.
 */
package com.fenletro.cloud;

class mcld_ret_snapshot_get extends mcld_ret
{
  String url;// 截图文件URL
  String token;
}
