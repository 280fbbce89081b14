/*
 * Adds no methods; CacheConfig and its builder both implement it.
 */
package app.cache.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface CacheConfigOrBuilder extends MessageLiteOrBuilder {
}
