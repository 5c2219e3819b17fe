/*
 * Serializable bundle of a City, a State and a Country reference.
 */
package com.ts.transer.model;

import java.io.Serializable;

public class LocationInfo implements Serializable{
    public City city;
    public State state;
    public Country country;
}
