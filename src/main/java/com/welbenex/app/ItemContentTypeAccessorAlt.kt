/*
 * Applies the content-type function to the member at a list index, throwing when the index is out
 * of range.
 */
package com.welbenex.app

import com.welbenex.app.api.Member

private class ItemContentTypeAccessorAlt(
    private val contentType: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(this.items[index])
}
