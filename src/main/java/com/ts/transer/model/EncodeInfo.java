/*
 * Holds the iv and key strings returned by GetPwdEncodeInfo.
 */
package com.ts.transer.model;

public class EncodeInfo {
    public String iv;
    public String key;
}
