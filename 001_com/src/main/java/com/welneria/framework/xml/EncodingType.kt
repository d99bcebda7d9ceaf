/*
 * Lists the ways encoded bean XML can be rewritten after encoding.
 */
package com.welneria.framework.xml

enum class EncodingType {
  NONE,
  FULL,
  NORMALIZE
}
