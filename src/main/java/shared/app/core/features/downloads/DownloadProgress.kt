/*
 * Holds a download's byte counts and formats both sizes in one unit chosen from the total, so they
 * read on a common scale; percent is not used in the formatting.
 */
package shared.app.core.features.downloads

import java.text.DecimalFormat

/**
 * Sizes are shown in the unit of the total: 1572864 of 10485760 bytes reads "1.5/10 MB".
 */
class DownloadProgress {
    var totalBytes: Long = 0
    var downloadedBytes: Long = 0
    var percent: Int = 0

    /**
     * Picks the largest unit the total reaches: 1023 bytes gives B, 1024 gives KB, and a total of
     * 0 gives B.
     */
    private val unitIndex: Int
        get() = UNITS.indices.last { it == 0 || totalBytes >= 1L shl (10 * it) }

    fun formatDownloaded(formatter: DecimalFormat): String = inUnit(downloadedBytes, formatter)

    fun formatTotal(formatter: DecimalFormat): String = inUnit(totalBytes, formatter)

    fun unitLabel(): String = UNITS[unitIndex]

    /**
     * Divides by 1024 raised to the unit index, so at MB, 1048576 bytes read as 1.
     */
    private fun inUnit(bytes: Long, formatter: DecimalFormat): String =
        formatter.format(bytes.toDouble() / (1L shl (10 * unitIndex)))

    companion object {
        private val UNITS = listOf("B", "KB", "MB", "GB")
    }
}
