/*
 * Holds the app-version check result returned by checkAppversion.
 */
package com.ts.transer.model;

public class AppVersion {
    public int can_use;
    public String new_version;
    public String version_message;
}
