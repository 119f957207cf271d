package com.calvomex.guerouabi.moulay;

/**
 * Sets the cache state of the item with the given URL.
 */
public interface CacheItemCallback {
    void setItemStatus(String fromUri, CacheItem.CacheState state);
}
