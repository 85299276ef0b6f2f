/*
 * Stand-in for the ActiveAndroid ORM (which no registry here serves): starts a query;
 * from() gives a new From each time, so one Select can start several queries.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    /** Selects whole rows, as every query here does. */
    public Select all() {
        return this;
    }

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }
}
