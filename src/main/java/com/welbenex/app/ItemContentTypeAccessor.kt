/*
 * Returns the content-type function's result for the member at a list index; an out-of-range index
 * throws.
 */
package com.welbenex.app

import com.welbenex.app.api.Member

private class ItemContentTypeAccessor(
  private val contentType: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(this.items[index])
}
