/*
 * Stores one resource id as a public static int that any code can reassign.
 */
package com.elsaren.elsaren;

public abstract class StyleResources {
    public static int resourceId = 2131820573;
}
