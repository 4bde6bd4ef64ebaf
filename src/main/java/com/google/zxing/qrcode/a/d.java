package com.google.zxing.qrcode.a;

final class d {
  /**
   * Scans bytes in [from, to), with both ends clipped to the array bounds. Returns false at the
   * first byte equal to 1 and true otherwise, including for an empty or inverted range.
   */
  static boolean a(byte[] bytes, int from, int to) {
    boolean result = true;
    for (int index = Math.max(from, 0), end = Math.min(to, bytes.length);
         index < end; index++) {
      if (bytes[index] == 1) {
        return false;
      }
    }
    return result;
  }

  /**
   * Same check down one column: rows from..to-1, clipped to the number of rows.
   */
  static boolean a(byte[][] matrix, int column, int from, int to) {
    boolean result = true;
    for (int index = Math.max(from, 0), end = Math.min(to, matrix.length);
         index < end; index++) {
      if (matrix[index][column] == 1) {
        return false;
      }
    }
    return result;
  }

  /**
   * Scores runs of five or more equal cells: 3 for a run of five, plus 1 for each extra cell. A
   * run of 7 adds 3 + 2 = 5. When horizontal is true, runs go along the second index.
   */
  static int a(b_2 matrix, boolean horizontal) {
    int result = 0;
    int iLimit = horizontal ? matrix.c : matrix.b;
    int jLimit = horizontal ? matrix.b : matrix.c;
    byte[][] array = matrix.a;
    for (int j, value, i = 0; i < iLimit; i++) {
      j = 0;
      value = -1;
      for (int jj = 0; jj < jLimit; jj++) {
        final int _value = horizontal ? array[i][jj] : array[jj][i];
        if (_value == value) {
          j++;
        } else {
          if (j >= 5) {
            result += 3 + (j - 5);
          }
          j = 1;
          value = _value;
        }
      }
      // A run that reaches the end of the line is never closed inside the loop, so it is scored
      // here.
      if (j >= 5) {
        result += 3 + (j - 5);
      }
    }
    return result;
  }
}
