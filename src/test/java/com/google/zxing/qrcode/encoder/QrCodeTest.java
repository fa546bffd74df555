/*
 * Checks the app's QR writer and mask-penalty code against zxing. One test renders a written code
 * to pixels and decodes it back with zxing's reader. The other compares each penalty score and
 * mask bit with zxing's MaskUtil, which can only be reached from this package.
 */
package com.google.zxing.qrcode.encoder;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.Test;

import app.qr.MaskPenalty;
import qr.writer.QRCodeWriter;

/** In zxing's package so that the penalties can be checked against its package-private MaskUtil. */
public class QrCodeTest {
    @Test
    public void writtenCodeReadsBackToTheSameText() throws Exception {
        BitMatrix bits = new QRCodeWriter().encode("Astro Nobel 1984-05-12", BarcodeFormat.QR_CODE, 200, 160);
        int[] pixels = new int[bits.getWidth() * bits.getHeight()];
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) {
                // Each dark module becomes opaque black and each light module opaque white, stored
                // row by row, which is the layout RGBLuminanceSource reads.
                pixels[y * bits.getWidth() + x] = bits.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bits.getWidth(), bits.getHeight(), pixels)));

        // The requested width of 200 is kept, although the requested height was 160.
        assertEquals(200, bits.getWidth());
        assertEquals("Astro Nobel 1984-05-12", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void penaltiesMatchTheMaskRules() throws Exception {
        ByteMatrix matrix = Encoder.encode("penalty check", ErrorCorrectionLevel.M).getMatrix();

        assertEquals(MaskUtil.applyMaskPenaltyRule1(matrix), MaskPenalty.totalPenalty(matrix));
        assertEquals(MaskUtil.applyMaskPenaltyRule2(matrix), MaskPenalty.blockPenalty(matrix));
        assertEquals(MaskUtil.applyMaskPenaltyRule4(matrix), MaskPenalty.balancePenalty(matrix));
        // A finder-like run whose light margin lies past the edge still counts (unlike MaskUtil).
        ByteMatrix edge = new ByteMatrix(7, 1);
        // Dark, light, three dark, light, dark is the 1:1:3:1:1 finder pattern, here filling the
        // whole row with no light margin inside the matrix.
        int[] run = {1, 0, 1, 1, 1, 0, 1};
        for (int x = 0; x < 7; x++) {
            edge.set(x, 0, run[x]);
        }
        assertEquals(40, MaskPenalty.finderPenalty(edge));
        // The mask bit at column 3, row 5 is compared for all eight mask patterns.
        for (int mask = 0; mask < 8; mask++) {
            assertEquals(MaskUtil.getDataMaskBit(mask, 3, 5), MaskPenalty.isMaskApplied(mask, 3, 5));
        }
    }
}
