/*
 * Serializable city record listed by listCities and nested in user data.
 */
package com.ts.transer.model;

import java.io.Serializable;

public class City implements Serializable {
    public String id;
    public String name;
    public String state_id;
}
