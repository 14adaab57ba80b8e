/*
 * Wraps a java.util.Stack of ObjectTypePair entries and rejects null pushes. It adds a membership
 * test that matches entries by object identity and type equality, not by the pair's own equals.
 */
package com.meldelix.gson;

import com.meldelix.gson.internal.$Gson$Preconditions;

import java.util.Iterator;
import java.util.Stack;

/**
 * Special-purpose stack
 */
final class MemoryRefStack {

    private final Stack<ObjectTypePair> stack = new Stack<ObjectTypePair>();

    public ObjectTypePair push(ObjectTypePair obj) {
        $Gson$Preconditions.checkNotNull(obj);
        return stack.push(obj);
    }

    public ObjectTypePair pop() {
        return stack.pop();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public ObjectTypePair peek() {
        return stack.peek();
    }

    public boolean contains(ObjectTypePair obj) {
        boolean result = false;
        if (obj != null) {
            for (ObjectTypePair stackObject : stack) {
                // Identity comparison treats two equal but distinct objects as different entries,
                // and a null argument simply yields false.
                if (stackObject.getObject() == obj.getObject() && stackObject.type.equals(obj.type)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

}
