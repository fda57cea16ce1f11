/*
 * A mutable record whose only field, name, callers set directly.
 */
package com.versentbooks.model;

/**
 * A book as the store sells it.
 */
public class Edition {
    public String name;
}
