/*
 * Holds an immutable name and value pair used as an HTTP form parameter. The name is required and
 * the value may be null. Equality and hashing both use name and value.
 */
package com.dorlabex.kindan.en.droid.net;

import java.io.Serializable;
import java.util.Objects;

public class BasicNameValue
    implements NameValue, Cloneable, Serializable {

    private final String name;
    private final String value;

    public BasicNameValue(String name, String value) {
        super();
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // A null value prints the name alone, with no equals sign.
        if (this.value == null) {
            return this.name;
        }

        return this.name + "=" + this.value;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }

        // Any NameValue implementation can match, not only this class; Objects.equals lets two
        // null values match.
        if (!(object instanceof NameValue)) {
            return false;
        }

        final NameValue that = (NameValue) object;
        return this.name.equals(that.getName())
            && Objects.equals(this.value, that.getValue());
    }

    @Override
    public int hashCode() {
        // Example: name "a" with a null value gives 17*19+97 = 420, then 420*19+0 = 7980.
        int hash = 17;

        hash = hash * 19 + stringHash(this.name);
        hash = hash * 19 + stringHash(this.value);

        return hash;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the field references; both fields are final Strings, so the copy
        // shares them.
        return super.clone();
    }

    private static int stringHash(final String s) {
        return (s == null) ? 0 : s.hashCode();
    }
}
