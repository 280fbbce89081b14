/*
 * Only state: the first segment of the chain and the readable byte total.
 */
package bytes;

/**
 * Bytes kept in a chain of segments starting at head; size is the number of readable bytes.
 */
final class Buffer {
  Segment head;
  long size;
}
