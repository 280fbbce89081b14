/*
 * Adds no methods; ValueList implements it alongside MessageLiteOrBuilder.
 */
package app.cache.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface ValueListOrBuilder extends MessageLiteOrBuilder {
}
