package com.meltavan.zhly.utils

import java.math.BigDecimal

/**
 * commonMul throws NumberFormatException on text that is not a number. In compareNumber, "1.50"
 * and "1.5" give 0.
 */
object NumberUtil {
    /** a × b, exactly, as text. */
    fun commonMul(a: String, b: String): String = BigDecimal(a).multiply(BigDecimal(b)).toPlainString()

    /** -1, 0 or 1 as a is below, equal to or above b; an empty value is below every number. */
    fun compareNumber(a: String, b: String): Int = compareValues(a.toBigDecimalOrNull(), b.toBigDecimalOrNull())
}
