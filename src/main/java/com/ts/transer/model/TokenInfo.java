/*
 * A plain holder for a token, its secret and an expires value.
 */
package com.ts.transer.model;

public class TokenInfo {
    public String token;
    public String secret;
    public int expires;
}
