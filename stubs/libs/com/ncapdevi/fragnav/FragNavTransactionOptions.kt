// A small stand-in for the FragNav library (com.ncapdevi:frag-nav), not the library itself:
// written for this app from its own calls, because no registry serves FragNav.
package com.ncapdevi.fragnav

/** Options for one FragNav transaction; only state loss is configurable here. */
class FragNavTransactionOptions private constructor(builder: Builder) {

    val allowStateLoss: Boolean = builder.allowStateLoss

    class Builder internal constructor() {
        internal var allowStateLoss = false

        fun allowStateLoss(allow: Boolean): Builder {
            allowStateLoss = allow
            return this
        }

        fun build(): FragNavTransactionOptions = FragNavTransactionOptions(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
