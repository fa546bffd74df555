package qr.writer;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public final class QRCodeWriter implements Writer {

  public static BitMatrix renderResult(QRCode qrCode, int width, int height, int quietZone) {
    ByteMatrix input = qrCode.getMatrix();
    if (input == null) {
      throw new IllegalStateException();
    }
    int qrWidth = input.getWidth();
    int qrHeight = input.getHeight();
    // The output is at least big enough for the symbol plus a quiet zone on each side; a smaller
    // requested width or height is raised to that size, never shrunk.
    int outputWidth = Math.max(width, qrWidth + quietZone * 2);
    int outputHeight = Math.max(height, qrHeight + quietZone * 2);
    // Whole-number scale factor shared by both axes so modules stay square; it is at least 1
    // because the output was grown to fit above.
    int multiple = Math.min(outputWidth / (qrWidth + quietZone * 2), outputHeight / (qrHeight + quietZone * 2));
    // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
    // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
    // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
    // handle all the padding from 100x100 (the actual QR) up to 200x160.
    int leftPadding = (outputWidth - (qrWidth * multiple)) / 2;
    // Integer division puts any odd leftover pixel on the right or bottom edge.
    int topPadding = (outputHeight - (qrHeight * multiple)) / 2;
    BitMatrix output = new BitMatrix(outputWidth, outputHeight);
    for (int inputY = 0, outputY = topPadding; inputY < qrHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < qrWidth; inputX++, outputX += multiple) {
        // Only dark modules (value 1) are painted; everything else stays as the matrix's unset
        // background.
        if (input.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
      throws WriterException {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents,
                                  BarcodeFormat format,
                                  int width, int height,
                                  Map<EncodeHintType,?> hints) throws WriterException {

    // Rejected before encoding so an empty string never reaches the encoder.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }

    // Zero is accepted; renderResult then falls back to the minimum size that fits the code.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' +
          height);
    }

    // Defaults used when no hints are given: error correction level L and a quiet zone of 4
    // modules.
    ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
    int quietZone = 4;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        // The hint is read through toString(), so either the enum constant or its name as a string
        // works.
        errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.MARGIN)) {
        // Parsed from toString(), so an Integer or a numeric String is accepted; a non-numeric
        // value throws NumberFormatException.
        quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
      }
    }

    QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
    return renderResult(code, width, height, quietZone);
  }

}
