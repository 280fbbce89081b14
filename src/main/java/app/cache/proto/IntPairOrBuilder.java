package app.cache.proto;

import com.google.tagmanager.q.r;

/**
 * Shared view of IntPair. It adds no members of its own.
 */
public interface IntPairOrBuilder extends r {
}
