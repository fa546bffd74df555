/*
 * Scores a QR module matrix, read as getArray()[row][column], under the mask-selection penalty
 * rules, where lower scores are better. totalPenalty adds only the row and column run scores, and
 * the block, finder and balance penalties come from their own calls. isMaskApplied tells, for
 * masks 0–7, whether a module is flipped, and the two range helpers back the finder check.
 */
package app.qr;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * Penalty scores used to pick the QR code mask pattern.
 */
public final class MaskPenalty {
  public static int totalPenalty(ByteMatrix matrix) {
    return runPenalty(matrix, true) + runPenalty(matrix, false);
  }

  /**
   * A run of n ≥ 5 equal modules scores 3 + (n − 5), so a run of 7 adds 5. When horizontal is true
   * it walks rows, otherwise columns.
   */
  public static int runPenalty(ByteMatrix matrix, boolean horizontal) {
    int outer = horizontal ? matrix.getHeight() : matrix.getWidth();
    int inner = horizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    int penalty = 0;
    for (int i = 0; i < outer; i++) {
      int runValue = -1;
      int runLength = 0;
      for (int j = 0; j < inner; j++) {
        int value = horizontal ? array[i][j] : array[j][i];
        if (value == runValue) {
          ++runLength;
        } else {
          if (runLength >= 5) {
            penalty += 3 + (runLength - 5);
          }
          runValue = value;
          runLength = 1;
        }
      }
      // Scores the run still open at the end of the line, since the loop only scores a run when it
      // is broken.
      if (runLength >= 5) {
        penalty += 3 + (runLength - 5);
      }
    }
    return penalty;
  }

  /**
   * Every 2x2 square of one colour scores 3, overlapping squares included, so a solid 3x3 block
   * holds four such squares and gives 12.
   */
  public static int blockPenalty(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    for (int row = 0; row < height - 1; row++) {
      byte[] current = array[row];
      for (int col = 0; col < width - 1; col++) {
        int value = current[col];
        if (value == current[col + 1] && value == array[row + 1][col] && value == array[row + 1][col + 1]) {
          penalty++;
        }
      }
    }
    return 3 * penalty;
  }

  /**
   * Counts 1011101 in rows and in columns when the four modules before or after it hold no dark
   * module, at 40 points each. The helpers clamp their range, so space beyond the edge counts as
   * light.
   */
  public static int finderPenalty(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        byte[] current = array[row];
        if (col + 6 < width
            && current[col] == 1
            && current[col + 1] == 0
            && current[col + 2] == 1
            && current[col + 3] == 1
            && current[col + 4] == 1
            && current[col + 5] == 0
            && current[col + 6] == 1
            && (isRangeClear(current, col - 4, col) || isRangeClear(current, col + 7, col + 11))) {
          penalty++;
        }
        if (row + 6 < height
            && array[row][col] == 1
            && array[row + 1][col] == 0
            && array[row + 2][col] == 1
            && array[row + 3][col] == 1
            && array[row + 4][col] == 1
            && array[row + 5][col] == 0
            && array[row + 6][col] == 1
            && (isColumnRangeClear(array, col, row - 4, row) || isColumnRangeClear(array, col, row + 7, row + 11))) {
          penalty++;
        }
      }
    }
    return 40 * penalty;
  }

  public static int balancePenalty(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int ones = 0;
    for (int row = 0; row < height; row++) {
      byte[] current = array[row];
      for (int col = 0; col < width; col++) {
        if (current[col] == 1) {
          ones++;
        }
      }
    }
    int total = matrix.getHeight() * matrix.getWidth();
    // Takes the dark share's distance from half, in whole 5% steps, times 10: 62 dark of 100 gives
    // |124 − 100| * 10 / 100 = 2, so 20. An empty matrix divides by zero.
    return 10 * (Math.abs((ones << 1) - total) * 10 / total);
  }

  /**
   * Takes the column before the row, and an index outside 0–7 throws IllegalArgumentException.
   */
  public static boolean isMaskApplied(int mask, int col, int row) {
    int value;
    int temp;
    switch (mask) {
      case 0:
        value = row + col;
        return (value & 1) == 0;
      case 1:
        value = row;
        return (value & 1) == 0;
      case 2:
        value = col % 3;
        return value == 0;
      case 3:
        value = (row + col) % 3;
        return value == 0;
      case 4:
        value = row / 2 + col / 3;
        return (value & 1) == 0;
      case 5:
        temp = row * col;
        // Both terms are zero only when row * col is a multiple of 6, for example row 2, col 3.
        value = (temp & 1) + (temp % 3);
        return value == 0;
      case 6:
        temp = row * col;
        value = (temp & 1) + (temp % 3);
        return (value & 1) == 0;
      case 7:
        temp = row * col;
        value = (temp % 3) + ((row + col) & 1);
        return (value & 1) == 0;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + mask);
    }
  }

  /**
   * True when [start, end) of the row holds no dark module, with both bounds clamped to the row.
   */
  public static boolean isRangeClear(byte[] row, int start, int end) {
    int from = Math.max(start, 0);
    int to = Math.min(end, row.length);
    for (int i = from; i < to; i++) {
      if (row[i] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same test down one column, over rows [start, end).
   */
  public static boolean isColumnRangeClear(byte[][] matrix, int col, int start, int end) {
    int from = Math.max(start, 0);
    int to = Math.min(end, matrix.length);
    for (int r = from; r < to; r++) {
      if (matrix[r][col] == 1) {
        return false;
      }
    }
    return true;
  }
}
