/*
 * Four exclusive outcomes for a dimension: an integer, a caught exception, a rejected string, or
 * none.
 */
package com.telriro.offerabtest

sealed class DimensionResult() {

    data class HasValue(val value: Int): DimensionResult()
    data class Error(val exception: Exception): DimensionResult()
    data class InvalidValue(val invalidValue: String): DimensionResult()
    data object NoDimension : DimensionResult()
}
