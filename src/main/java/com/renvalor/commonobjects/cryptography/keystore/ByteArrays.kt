/*
 * Null-or-empty test for byte arrays; a false result lets Kotlin treat the array as non-null.
 */
package com.renvalor.commonobjects.cryptography.keystore

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

@OptIn(ExperimentalContracts::class)
internal fun ByteArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}
