/*
 * Each constant's name() is the key under which PreferenceManager stores that preference's value.
 */
package com.versentbooks.preference;

/**
 * The preferences kept for the account.
 */
public enum AccountPref {
    LAST_SEARCH_QUERY
}
