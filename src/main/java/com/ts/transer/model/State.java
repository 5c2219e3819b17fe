/*
 * A serializable state record holding its id, name and country_id.
 */
package com.ts.transer.model;

import java.io.Serializable;

public class State implements Serializable {
    public String id;
    public String name;
    public String country_id;
}
