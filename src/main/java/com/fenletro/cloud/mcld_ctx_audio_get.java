package com.fenletro.cloud;

//返回音频的配置信息
class mcld_ctx_audio_get extends mcld_ctx
{
  // sn: in 设备序列号
  // timeout: in 毫秒
};
