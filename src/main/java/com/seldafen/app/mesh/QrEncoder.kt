package com.seldafen.app.mesh

import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/** Turns text into a QR symbol's square module grid, through the ZXing encoder. */
object QrEncoder {
    /**
     * The modules row by row, true for dark, without the quiet zone ([MeshQrCode] draws that);
     * null when [text] does not fit in a QR symbol.
     */
    fun encode(text: String): Array<BooleanArray>? =
        try {
            val matrix = Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
            Array(matrix.height) { row -> BooleanArray(matrix.width) { col -> matrix.get(col, row).toInt() == 1 } }
        } catch (e: WriterException) {
            null
        }
}
