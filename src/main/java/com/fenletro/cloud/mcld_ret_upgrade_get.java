package com.fenletro.cloud;

/**
 * Upgrade result; progress is meaningful only in the download and progress states.
 */
class mcld_ret_upgrade_get extends mcld_ret
{
  String status;// 当前状态{idle|download|progress}
  String ver_current;// 当前版本号
  String ver_valid;// 本地最新版本
  String ver_extends;// 企业版本
  int progress;// 升级进度，试用于download和progress
  String chang_history;// 更新内容
}
