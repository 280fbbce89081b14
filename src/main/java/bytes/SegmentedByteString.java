/*
 * Exposes the bytes of a Buffer's segment list as a ByteString without copying them: the
 * constructor walks the segments twice, first to count them and then to record each segment's
 * array, its cumulative end offset and its start position in one directory, marking each segment
 * shared. getByte, rangeEquals, hashCode and toByteArray turn a logical index into a segment by
 * binary search over the end offsets and read the arrays in place. base64, hex, toString and
 * substring first flatten everything into an ordinary ByteString and delegate to it.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  /**
   * Arrays of the buffer's segments in buffer order; each is read starting from the position kept
   * in the second half of directory.
   */
  final transient byte[][] segments;
  /**
   * The first segments.length entries are cumulative exclusive end offsets, and the rest are start
   * positions within each array; for segments of 3 bytes at pos 2 and 5 bytes at pos 0 it holds
   * {3, 8, 2, 0}.
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int pos = 0;
    int segmentCount = 0;
    for (Segment s = buffer.head; pos < byteCount; s = s.next) {
      // An empty segment would repeat the previous end offset, which leaves the binary search in
      // segmentIndex without a single answer.
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos");
      }
      pos += (s.limit - s.pos);
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    segments = new byte[segmentCount][];
    directory = new int[segmentCount * 2];
    int offset = 0;
    int s = 0;
    for (Segment segment = buffer.head; offset < byteCount; segment = segment.next) {
      segments[s] = segment.data;
      offset += (segment.limit - segment.pos);
      // The last segment may hold more than byteCount needs, so its end is clamped and the final
      // entry, which size() returns, equals byteCount.
      if (offset > byteCount) {
        offset = byteCount;
      }
      directory[s] = offset;
      directory[segments.length + s] = segment.pos;
      // Marked because its array is now referenced by this string as well as by the buffer.
      segment.shared = true;
      s++;
    }
  }

  /** Returns the index of the segment that {@code pos} is in. */
  private int segmentIndex(int pos) {
    // Searches for pos + 1 because the end offsets are exclusive; with ends {3, 8}, pos 2 finds 3
    // at index 0, while pos 3 looks for 4, misses, and ~i gives insertion point 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString copyToByteString() {
    return new ByteString(toByteArray());
  }

  @Override public String base64() {
    return copyToByteString().base64();
  }

  @Override public boolean equals(Object o) {
    return o == this || o instanceof ByteString && ((ByteString) o).size() == size()
        && rangeEquals(0, (ByteString) o, 0, size());
  }

  @Override public int hashCode() {
    // The result is cached in the inherited field, and 0 means not yet computed, so a true hash of
    // 0 is recomputed on each call.
    int result = hashCode;
    if (result != 0) return result;

    result = 1;
    int segmentCount = segments.length;
    for (int s = 0, segmentOffset = 0; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      // Despite its name this is the exclusive end index within the array, segmentPos plus the
      // segment's byte count.
      int segmentSize = nextSegmentOffset - segmentOffset + segmentPos;
      for (int i = segmentPos; i < segmentSize; i++) {
        // Starting from 1 and multiplying by 31 gives the same value as Arrays.hashCode over the
        // flattened bytes.
        result = 31 * result + segment[i];
      }
      segmentOffset = nextSegmentOffset;
    }
    hashCode = result;
    return result;
  }

  @Override public String hex() {
    return copyToByteString().hex();
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int segmentCount = segments.length;
    for (int s = 0, segmentOffset = 0; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      // The length copied is the gap between consecutive end offsets, and it lands at the running
      // logical offset.
      System.arraycopy(segments[s], segmentPos, result, segmentOffset,
          nextSegmentOffset - segmentOffset);
      segmentOffset = nextSegmentOffset;
    }
    return result;
  }

  @Override public String toString() {
    return copyToByteString().toString();
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return copyToByteString().substring(beginIndex, endIndex);
  }

  @Override public byte getByte(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    int segmentOffset = (segment == 0) ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    // For pos 5 with directory {3, 8, 2, 0}: segment 1 starts at logical offset 3 and array
    // position 0, so array index 2 is read.
    return segments[segment][(pos - segmentOffset) + segmentPos];
  }

  public boolean rangeEquals(
      int offset, ByteString other, int otherOffset, int byteCount) {
    // An out-of-range offset returns false instead of throwing; bounds on the other side are left
    // to other.rangeEquals.
    if (offset < 0 || offset > size() - byteCount) {
      return false;
    }

    // Go segment-by-segment through the range looking if other.rangeEquals(local stuff).
    int segment = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = (segment == 0) ? 0 : directory[segment - 1];
      int segmentSize = directory[segment] - segmentOffset;
      // Only the first segment visited can start before offset; after the loop advances, offset
      // equals that segment's start and nothing is subtracted.
      segmentSize -= offset - segmentOffset;
      segmentSize = Math.min(segmentSize, byteCount);

      int segmentPos = directory[segments.length + segment] + (offset - segmentOffset);
      // Hands this segment's array to the other string, so that string's own layout handles its
      // side of the comparison.
      if (!other.rangeEquals(otherOffset, segments[segment], segmentPos, segmentSize)) {
        return false;
      }

      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
      segment++;
    }

    return true;
  }

  @Override public boolean rangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount) {
    // Both ranges are checked up front, so the loop never reads past either side.
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    // Go segment-by-segment through the range looking if equals.
    int segment = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = (segment == 0) ? 0 : directory[segment - 1];
      int segmentSize = directory[segment] - segmentOffset;
      segmentSize -= offset - segmentOffset;
      segmentSize = Math.min(segmentSize, byteCount);

      int segmentPos = directory[segments.length + segment] + (offset - segmentOffset);
      if (!Util.arrayRangeEquals(
          segments[segment], segmentPos, other, otherOffset, segmentSize)) {
        return false;
      }

      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
      segment++;
    }

    return true;
  }
}
