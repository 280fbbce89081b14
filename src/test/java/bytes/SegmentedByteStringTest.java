/*
 * Checks that a SegmentedByteString built over a two-segment Buffer behaves like a ByteString over
 * the same bytes. The comparison covers equality, hashing, hex and base64, substring, indexing and
 * range comparison, including ranges that cross the segment boundary or run past either end.
 * Segments are wired by hand, so the buffer's size must match the readable bytes.
 */
package bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SegmentedByteStringTest {

  /**
   * Only data[pos] up to but not including data[limit] counts as content.
   */
  private static Segment segment(byte[] data, int pos, int limit) {
    Segment s = new Segment();
    s.data = data;
    s.pos = pos;
    s.limit = limit;
    return s;
  }

  /** 1, 2, 0xab in the first segment (from position 2), 4..8 in the second. */
  private static Buffer twoSegments() {
    Buffer buffer = new Buffer();
    buffer.head = segment(new byte[] {9, 9, 1, 2, (byte) 0xab}, 2, 5);
    buffer.head.next = segment(new byte[] {4, 5, 6, 7, 8}, 0, 5);
    // Three readable bytes in the first segment plus five in the second.
    buffer.size = 8;
    return buffer;
  }

  @Test
  public void segmentedStringActsLikeThePlainOne() {
    Buffer buffer = twoSegments();
    SegmentedByteString segmented = new SegmentedByteString(buffer, 7);
    byte[] expected = {1, 2, (byte) 0xab, 4, 5, 6, 7};
    ByteString plain = new ByteString(expected);

    // Building the segmented string flags both segments as shared.
    assertTrue(buffer.head.shared && buffer.head.next.shared);
    assertEquals(7, segmented.size());
    assertTrue(segmented.equals(plain) && plain.equals(segmented));
    assertEquals(plain.hashCode(), segmented.hashCode());
    assertEquals("0102ab04050607", segmented.hex());
    assertEquals(plain.hex(), segmented.hex());
    assertEquals("AQKrBAUGBw==", segmented.base64());
    assertEquals(plain.toString(), segmented.toString());
    assertEquals(plain.substring(1, 5), segmented.substring(1, 5));
    assertArrayEquals(expected, segmented.toByteArray());
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], segmented.getByte(i));
    }
    assertFalse(segmented.equals(new ByteString(new byte[] {1, 2, (byte) 0xab, 4, 5, 6, 8})));
  }

  @Test
  public void rangeEqualsAcrossSegmentsAndOutOfRange() {
    SegmentedByteString segmented = new SegmentedByteString(twoSegments(), 7);
    ByteString plain = new ByteString(new byte[] {0, 2, (byte) 0xab, 4, 5});

    // Bytes 1 to 4 of the segmented string (2, 0xab, 4, 5) cross from the first segment into the
    // second and match bytes 1 to 4 of the plain string.
    assertTrue(segmented.rangeEquals(1, plain, 1, 4));
    assertTrue(plain.rangeEquals(1, segmented, 1, 4));
    assertFalse(segmented.rangeEquals(0, plain, 0, 2));
    // Four bytes from offset 4 would need index 7, which is past the size of 7, so the answer is
    // false rather than an exception.
    assertFalse(segmented.rangeEquals(4, plain, 1, 4));
    assertFalse(segmented.rangeEquals(5, new byte[] {6, 7, 8}, 0, 3));
    // Reading one byte from index 1 of a one-byte array is out of range on the other side, so this
    // is also false.
    assertFalse(segmented.rangeEquals(1, new byte[] {2}, 1, 1));
  }

  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void getBytePastTheEndThrows() {
    new SegmentedByteString(twoSegments(), 7).getByte(7);
  }

  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void moreBytesThanTheBufferHoldsAreRefused() {
    // Nine bytes are asked for while the buffer holds eight.
    new SegmentedByteString(twoSegments(), 9);
  }
}
