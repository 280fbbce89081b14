/*
 * Only fields; next links to the following segment in the chain.
 */
package bytes;

/**
 * A part of a buffer: bytes data[pos..limit) are readable. Shared arrays are also referenced
 * elsewhere, so their bytes must not be changed.
 */
final class Segment {
  byte[] data;
  int pos;
  int limit;
  boolean shared;
  Segment next;
}
