/*
 * Builds the immutable dictionary that describes a navigation URI under the keys "path", "query"
 * and "isDirectoryRequest". Callers start from get(), set any of the three parts with the chained
 * setters, and then call build(). Any part left unset gets a default in build().
 */
package com.torneno.sailapplication.sail.navigation;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;

/**
 * A builder to create the dictionary holding a navigation URI's path, query and directory-request flag
 */
public final class SailNavigationUriInfoBuilder {
    private Value<String[]> path;
    private Value<ImmutableDictionary> query;
    private Value<Integer> isDirectoryRequest;

    /**
     * The constructor is private, so instances come only from get().
     */
    private SailNavigationUriInfoBuilder() {}

    public SailNavigationUriInfoBuilder path(String[] path) {
        this.path = Type.LIST_OF_STRING.valueOf(path);
        return this;
    }

    public SailNavigationUriInfoBuilder path(Value<String[]> path) {
        this.path = path;
        return this;
    }

    public SailNavigationUriInfoBuilder query(ImmutableDictionary query) {
        this.query = Type.MAP.valueOf(query);
        return this;
    }

    public SailNavigationUriInfoBuilder query(Value<ImmutableDictionary> query) {
        this.query = query;
        return this;
    }

    public SailNavigationUriInfoBuilder isDirectoryRequest(boolean isDirectoryRequest) {
        // The flag is held as a Value<Integer> made by Type.getBooleanValue, not as a Boolean.
        this.isDirectoryRequest = Type.getBooleanValue(isDirectoryRequest);
        return this;
    }

    /**
     * Fills in defaults for unset parts and writes them back to the builder's fields, so a later
     * build() reuses them. The defaults are an empty string list, a map wrapping an empty
     * dictionary, and Value.FALSE.
     */
    public ImmutableDictionary build() {
        if (this.path == null) {
            this.path = Type.LIST_OF_STRING.valueOf(new String[]{});
        }
        if (this.query == null) {
            this.query = Type.MAP.valueOf(ImmutableDictionary.of(new HashMap<>()));
        }
        if (this.isDirectoryRequest == null) {
            this.isDirectoryRequest = Value.FALSE;
        }

        // Keys and values are matched by position, so both arrays must stay in the same order.
        String[] keys = new String[]{"path", "query", "isDirectoryRequest"};
        Value<?>[] values = new Value<?>[]{path, query, isDirectoryRequest};
        return new ImmutableDictionary(keys, values);
    }

    public static SailNavigationUriInfoBuilder get() {
        return new SailNavigationUriInfoBuilder();
    }
}
