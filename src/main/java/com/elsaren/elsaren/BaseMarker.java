/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package com.elsaren.elsaren;

public abstract class BaseMarker {
}
