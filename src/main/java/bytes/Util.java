/*
 * Static bounds and byte-range helpers for the byte classes.
 */
package bytes;

final class Util {
  private Util() {
  }

  static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // OR-ing the two values tests both for a negative sign at once, and comparing size - offset
    // avoids overflow in offset + byteCount.
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(
          "size=" + size + " offset=" + offset + " byteCount=" + byteCount);
    }
  }

  static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
    for (int i = 0; i < byteCount; i++) {
      if (a[i + aOffset] != b[i + bOffset]) return false;
    }
    return true;
  }
}
