package com.fenletro.cloud;

import java.util.Map;

/**
 * Mask settings request. views can cover several video channels in one call.
 */
class mcld_ctx_alarm_mask_set extends mcld_ctx {
  // sn: in 设备序列号
  // timeout: in 毫秒

  // matrix_width    : in 设备移动侦测检测网络宽度
  // matrix_height   : in 设备移动侦测检测网络高度
  // enable          : in 表示布防 0 - 撤防，1 - 布防
  // views           : in 布防矩阵集合，map<int,int[]>, 第一个 int 表示视频通道

  int matrix_width;
  int matrix_height;
  int enable;
  Map<Integer, int[]> views;
};
