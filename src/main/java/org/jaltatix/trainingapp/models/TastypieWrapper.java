/*
 * Gson envelope for a paged list response, holding its meta block and the objects of type T.
 */
package org.jaltatix.trainingapp.models;

import com.google.gson.annotations.Expose;

import java.util.List;

public class TastypieWrapper<T> {

    @Expose
    public TastypieMeta meta;

    @Expose
    public List<T> objects;
}
