/*
 * Product entry with amount as text, listed by GetVIPLevel and GetBoostLevel.
 */
package com.ts.transer.model;

public class PurchaseInfo {
    public String amount;
    public String title;
    public String id;
}
