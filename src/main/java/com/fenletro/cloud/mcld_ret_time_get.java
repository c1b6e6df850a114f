package com.fenletro.cloud;

/**
 * Time result; when type is sync the code field reports the sync outcome.
 */
class mcld_ret_time_get extends mcld_ret
{
  String type;// 获取方式 {manual|sync} sync的时候，code可能为以下：{err.time.sync|ok}
  String timezone;// 时区名称
  int year;// 年
  int mon;// 月
  int day;// 日
  int hour;// 时{0 - 23}
  int min;// 分
  int sec;// 秒
  int auto_sync;// 是否开启自动同步{0|1}
  String ntp_addr;// NTP服务器地址
}
