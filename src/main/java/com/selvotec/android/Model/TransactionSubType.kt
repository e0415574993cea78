/*
 * Declares two sub-type constants, C with ordinal 0 and D with ordinal 1.
 */
package com.selvotec.android.Model

enum class TransactionSubType {
    C,
    D
}
