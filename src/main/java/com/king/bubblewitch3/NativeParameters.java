/*
 * Holds process-wide string settings in one static HashMap: setValue replaces any earlier value
 * for a key, and getValue returns null for a key never set.
 */
package com.king.bubblewitch3;

import java.util.HashMap;
import java.util.Map;

public class NativeParameters
{
    private static Map<String, String> nativeParametersMap = new HashMap<String, String>();

    public static void setValue(String key, String value)
    {
        nativeParametersMap.put(key, value);
    }

    public static String getValue(String key)
    {
        return nativeParametersMap.get(key);
    }
}
