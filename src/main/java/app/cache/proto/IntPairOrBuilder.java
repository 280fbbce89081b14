/*
 * Adds no methods; IntPair implements it alongside MessageLiteOrBuilder.
 */
package app.cache.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface IntPairOrBuilder extends MessageLiteOrBuilder {
}
