package com.king.adprovider;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered name/value pairs handed to the engine with ad events and state moves.
 */
public class AdProviderNameValuePairs {
    private final List<String> mNames = new ArrayList<String>();
    private final List<Object> mValues = new ArrayList<Object>();

    public void add(String name, Object value) {
        mNames.add(name);
        mValues.add(value);
    }

    /**
     * The value of the first pair with this name, or null.
     */
    public Object getValue(String name) {
        return getValue(name, null);
    }

    public Object getValue(String name, Object fallback) {
        int index = mNames.indexOf(name);
        return index < 0 ? fallback : mValues.get(index);
    }

    public boolean isEmpty() {
        return mNames.isEmpty();
    }
}
