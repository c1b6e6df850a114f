package com.fenletro.cloud;

/**
 * UBX result: receiver mode and wind speed, both kept as strings.
 */
class mcld_ret_ubx_get extends mcld_ret
{
  String mode;// 模式 {pass : 直接穿透模式 | transparent ：GPS CBPS 基线点模式 | udp; ： RTK CBPS 基线站模式}
  String wind_speed;// 风速
}
