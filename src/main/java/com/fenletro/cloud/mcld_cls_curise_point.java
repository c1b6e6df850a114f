/*
 * Field-only holder of four package-private ints: enable, index, x and y.
 */
package com.fenletro.cloud;

class mcld_cls_curise_point {
	int enable;
	int index;
	int x;
	int y;
}
