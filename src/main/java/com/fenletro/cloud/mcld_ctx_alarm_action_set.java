package com.fenletro.cloud;

class mcld_ctx_alarm_action_set extends mcld_ctx {
  // sn: in 设备序列号
  // timeout: in 毫秒

  // action: in
  mcld_cls_alarm_action action;

  // enable_plan_alert : in 表示使用定制功能，action.enable 无效 0 - 不使用，1 - 使用
  // full_time         : in 表示报警 24 小时 0 - 生效时间段，1 - 生效all day

  // times       : in 布防时间段（相应星期几），数量固定 7 个，
  //               0-无布防，1-有布防
  //               1-星期天
  //               2-星期一
  //               3-星期二
  //               4-星期三
  //               5-星期四
  //               6-星期五
  //               7-星期六
  int enable;
  int enable_plan_alert;
  int full_time;
  /**
   * Each entry's start_time and end_time count seconds from midnight, so 18:00 is 64800.
   */
  mcld_cls_wtime[] times;
};
