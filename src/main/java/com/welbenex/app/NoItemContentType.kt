/*
 * Ignores its argument and returns null for every item, giving no content type.
 */
package com.welbenex.app

private object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
