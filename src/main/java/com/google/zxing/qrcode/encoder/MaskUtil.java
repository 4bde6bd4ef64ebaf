/*
 * Mask penalty helpers for QR encoding over byte matrices, where a byte equal to 1 counts as dark.
 * Two checks report whether a stretch of a row or column has no dark cell; the rule-1 scorer adds
 * penalty for runs of five or more equal cells along rows or columns.
 */
package com.google.zxing.qrcode.encoder;

final class MaskUtil {
  /**
   * Checks the half-open range from..to after clamping it to the array; an empty or fully
   * out-of-range span returns true.
   */
  static boolean isWhiteHorizontal(byte[] bytes, int from, int to) {
    for (int index = Math.max(from, 0), end = Math.min(to, bytes.length);
         index < end; index++) {
      if (bytes[index] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Clamps the range to the matrix's row count and reads one column, indexing the matrix as
   * [row][column].
   */
  static boolean isWhiteVertical(byte[][] matrix, int column, int from, int to) {
    for (int index = Math.max(from, 0), end = Math.min(to, matrix.length);
         index < end; index++) {
      if (matrix[index][column] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * A run of n equal cells, n at least 5, costs 3 + (n - 5), so a run of 7 adds 5; horizontal
   * scans each row, otherwise each column.
   */
  static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean horizontal) {
    int result = 0;
    int iLimit = horizontal ? matrix.height : matrix.width;
    int jLimit = horizontal ? matrix.width : matrix.height;
    byte[][] array = matrix.bytes;
    for (int runLength, previous, i = 0; i < iLimit; i++) {
      runLength = 0;
      previous = -1;
      for (int jj = 0; jj < jLimit; jj++) {
        final int cell = horizontal ? array[i][jj] : array[jj][i];
        if (cell == previous) {
          runLength++;
        } else {
          if (runLength >= 5) {
            result += 3 + (runLength - 5);
          }
          runLength = 1;
          previous = cell;
        }
      }
      // A run that reaches the end of a line has no following change to score it inside the loop,
      // so it is scored here.
      if (runLength >= 5) {
        result += 3 + (runLength - 5);
      }
    }
    return result;
  }
}
