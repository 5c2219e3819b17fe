package com.ts.transer.server;

import com.ts.transer.model.BoostInfo;

/** Boosts: the user's active boost. */
class BoostApi {
    private final Store store;

    BoostApi(StandInServer server) {
        this.store = server.store;
    }

    // The active boost: which one (its product id) and from when until when
    BoostInfo boostInfo(StandInServer.Req r) {
        Store.User u = r.user();
        if (!store.isBoosted(u)) {
            throw new StandInServer.Refusal("You have no active boost");
        }
        BoostInfo info = new BoostInfo();
        info.id = u.boostId;
        info.start_time = u.boostStart;
        info.to_time = u.boostEnd;
        info.title = u.boostId.replace("_hours_boost", "") + " hours boost";
        return info;
    }
}
