package com.taldavex.selfsdk.kmp.event

/**
 *
 * Format to encode a QR Code
 */
enum class QrEncoding(private val encoding: Short) {
    /**
     * The Short codes are what value() hands over; reordering entries leaves them unchanged.
     */
    SVG(0),
    UNICODE(1);

    fun value(): Short {
        return this.encoding
    }
}
