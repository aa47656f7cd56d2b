/*
 * Empty abstract class; it declares no members and cannot be instantiated.
 */
package com.elsaren.elsaren.fastimage;

public abstract class FastImageMarker {
}
