package com.elsaren.elsaren;

public abstract class ResourceIdsC {
    /**
     * A non-final public static, so any code can reassign this value at runtime.
     */
    public static int resourceId = R.string.app_name;
}
