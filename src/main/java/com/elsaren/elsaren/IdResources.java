/*
 * Holds one resource id in a public static, non-final field.
 */
package com.elsaren.elsaren;

public abstract class IdResources {
    public static int resourceId = 2131296517;
}
