// Stand-in for the messaging platform's string value: equal and hashed by its content.
package com.neeve.lang;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public final class XString {
    private final String _value;

    private XString(final String value) {
        _value = value;
    }

    @JsonCreator
    public static XString create(final String value) {
        return new XString(value);
    }

    public boolean isEmpty() {
        return _value.isEmpty();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof XString && ((XString) other)._value.equals(_value);
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }

    @JsonValue
    @Override
    public String toString() {
        return _value;
    }
}
