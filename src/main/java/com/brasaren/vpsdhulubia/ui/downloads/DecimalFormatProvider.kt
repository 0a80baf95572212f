/*
 * Supplies a DecimalFormat capped at two fraction digits, usable as a lazy initializer.
 */
package com.brasaren.vpsdhulubia.ui.downloads

import java.text.DecimalFormat

object DecimalFormatProvider : () -> DecimalFormat {
    override fun invoke(): DecimalFormat {
        return DecimalFormat().apply {
            maximumFractionDigits = 2
        }
    }
}
