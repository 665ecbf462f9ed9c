/*
 * Applies the key function to items[index]; an index outside the list throws
 * IndexOutOfBoundsException.
 */
package com.welbenex.app

import com.welbenex.app.api.Member

private class ItemKeyAccessorAlt(
    private val key: (Member) -> Any?,
    private val items: List<Member>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(this.items[index])
}
