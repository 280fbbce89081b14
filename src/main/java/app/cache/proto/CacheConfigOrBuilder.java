package app.cache.proto;

import com.google.tagmanager.q.r;

/**
 * Shared by CacheConfig and its builder. It adds no members of its own.
 */
public interface CacheConfigOrBuilder extends r {
}
