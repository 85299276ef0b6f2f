/*
 * Paging metadata of a list response: the page limit, the offset and the total count.
 */
package org.jaltatix.trainingapp.models;

import com.google.gson.annotations.Expose;

public class TastypieMeta {

    @Expose
    public int limit;

    @Expose
    public int offset;

    @Expose
    public int total_count;
}
