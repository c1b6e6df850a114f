package com.fenletro.cloud;

/**
 * Sensitivities are ints, while the IO fields are free-text descriptions.
 */
class mcld_ctx_alarm_trigger_set extends mcld_ctx {
  // sn: in 设备序列号
  // timeout: in 毫秒

  // sensitivity     : in PIR 触发灵敏度
  // night_sensitivity: in 夜视 PIR 触发灵敏度
  // io_input        : in IO 报警输入描述
  // io_output       : in IO 报警输出描述

  int sensitivity;
  int night_sensitivity;
  String io_input;
  String io_output;
};
