/*
 * Empty class with no fields or methods; instances carry only their type.
 */
package com.fenletro.cloud;

class mcld_cls_notify_gen_filter {
}
