package com.ts.transer.server;

import com.ts.transer.model.OrderInfo;
import com.ts.transer.model.PurchaseInfo;
import com.ts.transer.model.PurchaseInfoList;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server sells through the Play Store: VIP plans and boosts. A purchase is an order
 * (trx_id) of a user for a product; the store's receipt grants it once, and only if the receipt
 * names the order's product. The Play signature cannot be checked here (no store key).
 */
class PayApi {
    /** VIP plans, longest first: product id, title, price text, months. */
    static final Object[][] VIPS = {
            {"com.ts.transer.vip_6m", "6 months", "59.99", 6},
            {"com.ts.transer.vip_3m", "3 months", "39.99", 3},
            {"com.ts.transer.vip_1m", "1 month", "19.99", 1},
    };
    /** Boosts, longest first: product id, title, price text, hours. */
    static final Object[][] BOOSTS = {
            {"com.ts.transer.boost_72h", "72 hours", "9.99", 72},
            {"com.ts.transer.boost_24h", "24 hours", "4.99", 24},
            {"com.ts.transer.boost_12h", "12 hours", "2.99", 12},
    };

    static class Order {
        String trxId, productId;
        int userId;
        boolean granted;
    }

    private final Store store;
    final List<Order> orders = new ArrayList<>();

    PayApi(StandInServer server) {
        this.store = server.store;
    }

    PurchaseInfoList vipProducts(StandInServer.Req r) {
        r.user();
        PurchaseInfoList list = new PurchaseInfoList();
        list.vips = products(VIPS);
        return list;
    }

    List<PurchaseInfo> boostList(StandInServer.Req r) {
        r.user();
        return products(BOOSTS);
    }

    OrderInfo vipOrder(StandInServer.Req r) {
        return order(r, VIPS);
    }

    OrderInfo boostOrder(StandInServer.Req r) {
        return order(r, BOOSTS);
    }

    /** VIP from now, or from the end of the running plan, for the plan's months. */
    Void vipPurchase(StandInServer.Req r) {
        Store.User u = r.user();
        Object[] plan = grant(r, u, VIPS);
        long from = Math.max(Store.now(), u.vipExpires);
        u.vipExpires = from + (Integer) plan[3] * 30L * 24 * 3600;
        u.isVip = true;
        return null;
    }

    /** A boost from now, or from the end of the running one, for its hours. */
    Void boostPurchase(StandInServer.Req r) {
        Store.User u = r.user();
        Object[] plan = grant(r, u, BOOSTS);
        // boost_info names it as the app knows it: "24_hours_boost"
        String boostId = plan[3] + "_hours_boost";
        if (!u.boostId.equals(boostId) || u.boostEnd <= Store.now()) {
            u.boostStart = Store.now();
        }
        long from = Math.max(Store.now(), u.boostEnd);
        u.boostId = boostId;
        u.boostEnd = from + (Integer) plan[3] * 3600L;
        return null;
    }

    private static List<PurchaseInfo> products(Object[][] plans) {
        List<PurchaseInfo> list = new ArrayList<>();
        for (Object[] p : plans) {
            PurchaseInfo info = new PurchaseInfo();
            info.id = (String) p[0];
            info.title = (String) p[1];
            info.amount = (String) p[2];
            list.add(info);
        }
        return list;
    }

    private static Object[] plan(Object[][] plans, String productId) {
        for (Object[] p : plans) {
            if (p[0].equals(productId)) {
                return p;
            }
        }
        return null;
    }

    private OrderInfo order(StandInServer.Req r, Object[][] plans) {
        Store.User u = r.user();
        Object[] plan = plan(plans, r.str("product_id"));
        if (plan == null) {
            throw new StandInServer.Refusal("No such product");
        }
        Order o = new Order();
        o.trxId = "T" + (orders.size() + 1) + "-" + u.id;
        o.productId = (String) plan[0];
        o.userId = u.id;
        orders.add(o);
        OrderInfo info = new OrderInfo();
        info.trx_id = o.trxId;
        info.amount = (String) plan[2];
        info.buy_status = "0";
        return info;
    }

    /** The open order of this user named by trx_id, whose product the receipt names; closed now. */
    private Object[] grant(StandInServer.Req r, Store.User u, Object[][] plans) {
        Order order = null;
        for (Order o : orders) {
            if (o.trxId.equals(r.str("trx_id")) && o.userId == u.id && plan(plans, o.productId) != null) {
                order = o;
            }
        }
        if (order == null || order.granted) {
            throw new StandInServer.Refusal("No open order");
        }
        String productId = null;
        try {
            JsonElement product = new JsonParser().parse(r.str("purchase_data")).getAsJsonObject().get("productId");
            productId = product == null ? null : product.getAsString();
        } catch (RuntimeException e) {
            // not a receipt
        }
        if (!order.productId.equals(productId) || r.str("signature").isEmpty()) {
            throw new StandInServer.Refusal("Invalid purchase");
        }
        order.granted = true;
        return plan(plans, order.productId);
    }
}
