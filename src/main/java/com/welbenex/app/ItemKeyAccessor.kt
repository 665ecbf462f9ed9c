/*
 * Returns the key function's result for the member at a list index.
 */
package com.welbenex.app

import com.welbenex.app.api.Member

private class ItemKeyAccessor(
  private val key: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(this.items[index])
}
