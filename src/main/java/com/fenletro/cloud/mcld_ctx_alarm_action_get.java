package com.fenletro.cloud;

/**
 * Adds no fields. sn and timeout come from mcld_ctx.
 */
class mcld_ctx_alarm_action_get extends mcld_ctx {
  // sn: in 设备序列号
  // timeout: in 毫秒
};
