package app.cache.proto;

import com.google.tagmanager.q.r;

/**
 * Shared view of ValueList. It adds no members of its own.
 */
public interface ValueListOrBuilder extends r {
}
