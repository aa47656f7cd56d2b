/*
 * Three cache strategy constants; their ordinals follow the declared order.
 */
package com.elsaren.elsaren.fastimage;

public enum CacheStrategy {
    IMMUTABLE,
    WEB,
    CACHE_ONLY
}
