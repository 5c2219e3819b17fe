/*
 * Carries the error string returned by CheckNickname and CheckEmail.
 */
package com.ts.transer.model;

public class CheckInfo {
    public String error;
}
