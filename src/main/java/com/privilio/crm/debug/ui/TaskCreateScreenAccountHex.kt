package com.privilio.crm.debug.ui

// Formats one byte as two lowercase hex digits.
internal object TaskCreateScreenAccountHex : (Byte) -> CharSequence {
    /**
     * Negative bytes print unsigned, so -1 gives "ff", and 10 gives "0a".
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
