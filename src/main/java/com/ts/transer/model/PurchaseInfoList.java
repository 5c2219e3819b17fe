/*
 * Wraps the vips product list returned by GetVIPLevel.
 */
package com.ts.transer.model;

import java.util.List;

public class PurchaseInfoList {
    public List<PurchaseInfo> vips;
}
