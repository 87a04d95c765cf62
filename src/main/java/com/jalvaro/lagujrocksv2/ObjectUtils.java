package com.jalvaro.lagujrocksv2;

public class ObjectUtils
{
    /** Null equals only null. */
    public static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
