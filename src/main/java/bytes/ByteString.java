/*
 * Holds bytes in one array and gives hex and Base64 text, bounds-checked slices and range
 * comparisons; equality and hashing go by content.
 */
package bytes;

import android.util.Base64;

import java.util.Arrays;

/**
 * Immutable bytes held in one array. SegmentedByteString gives the same answers over a buffer's
 * segments.
 */
public class ByteString {
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  final byte[] data;
  /**
   * Zero means not computed yet, and the first hashCode call fills it in; content whose real hash
   * is zero is hashed again on every call.
   */
  transient int hashCode;

  ByteString(byte[] data) {
    this.data = data;
  }

  public String base64() {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  public String hex() {
    char[] result = new char[data.length * 2];
    int c = 0;
    for (byte b : data) {
      // Example: byte 0xA5 is -91 as a signed byte, so >> 4 gives -6 and & 0xf gives 10, which is
      // 'a'; the next line masks the low four bits to 5, giving "a5".
      result[c++] = HEX_DIGITS[(b >> 4) & 0xf];
      result[c++] = HEX_DIGITS[b & 0xf];
    }
    return new String(result);
  }

  public ByteString substring(int beginIndex, int endIndex) {
    // The end index is turned into a count, so an end before the begin becomes a negative count
    // and is rejected.
    Util.checkOffsetAndCount(data.length, beginIndex, endIndex - beginIndex);
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  public byte getByte(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  /**
   * Returns a copy, so callers cannot change the held array.
   */
  public byte[] toByteArray() {
    return data.clone();
  }

  /** Out-of-range requests compare unequal. */
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Hands off to the other string's array form, so the bounds test in the method below applies
    // to both ranges.
    return other.rangeEquals(otherOffset, data, offset, byteCount);
  }

  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override public boolean equals(Object o) {
    return o == this || o instanceof ByteString && ((ByteString) o).size() == data.length
        && ((ByteString) o).rangeEquals(0, data, 0, data.length);
  }

  @Override public int hashCode() {
    int result = hashCode;
    return result != 0 ? result : (hashCode = Arrays.hashCode(data));
  }

  @Override public String toString() {
    return "[size=" + data.length + " hex=" + hex() + "]";
  }
}
