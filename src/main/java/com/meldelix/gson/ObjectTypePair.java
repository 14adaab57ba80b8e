package com.meldelix.gson;

import java.lang.reflect.Type;

/**
 * An object paired with the type it is handled as
 */
final class ObjectTypePair {
    private final Object obj;
    final Type type;

    ObjectTypePair(Object obj, Type type) {
        this.obj = obj;
        this.type = type;
    }

    Object getObject() {
        return obj;
    }
}
