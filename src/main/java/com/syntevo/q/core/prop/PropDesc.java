package com.syntevo.q.core.prop;

/**
 * A property described by the QPropDescI on its subclass's extends clause. The value is the system
 * property under the key, read on each call, else the default.
 */
public abstract class PropDesc {

    private final QPropDescI desc;

    protected PropDesc() {
        desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescI.class);
    }

    public String getKey() {
        return desc.key();
    }

    public int getValue() {
        return Integer.getInteger(desc.key(), desc.def());
    }
}
