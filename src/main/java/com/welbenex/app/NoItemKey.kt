/*
 * Ignores the item and always returns null, so no key is supplied.
 */
package com.welbenex.app

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
