package com.welbenex.app

/** Formats one tag byte as exactly two uppercase hexadecimal digits. */
private object UidByteFormatter : (Byte) -> CharSequence {
    /**
     * The mask stops sign extension: byte -1 becomes 255, giving "FF" instead of "FFFFFFFF".
     */
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte.toInt() and 0xFF)
}
