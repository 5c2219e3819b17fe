/*
 * Serializable photo entry with id, url, type and degree.
 */
package com.ts.transer.model;

import java.io.Serializable;

public class PhotoInfo implements Serializable{
    public int id;
    public String url;
    public int type;
    public int degree;
}
