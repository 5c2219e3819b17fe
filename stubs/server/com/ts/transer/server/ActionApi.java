package com.ts.transer.server;

import com.ts.transer.model.UserInfo;
import com.ts.transer.model.UserInfoList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** What a member does to another: the block list (action/block_list) and unblock (action/unblock). */
class ActionApi {
    private final Store store;

    ActionApi(StandInServer server) {
        this.store = server.store;
    }

    // the users this user blocked, the latest block first, one page
    UserInfoList blockList(StandInServer.Req r) {
        Store.User me = r.user();
        List<Store.Block> mine = new ArrayList<>();
        for (Store.Block b : store.blocks) {
            if (b.fromId == me.id) {
                mine.add(0, b);
            }
        }
        mine.sort(Comparator.comparingLong((Store.Block b) -> b.time).reversed());
        UserInfoList list = new UserInfoList();
        list.page = Math.max(r.num("page"), 1);
        list.per_page = r.num("per_page");
        list.total = mine.size();
        list.users = new ArrayList<>();
        for (Store.Block b : r.page(mine)) {
            UserInfo info = store.userInfo(store.userById(b.toId), me);
            info.is_blocked = 1;
            list.users.add(info);
        }
        return list;
    }

    Void unblock(StandInServer.Req r) {
        Store.Block b = store.blockOf(r.user().id, r.num("to_id"));
        if (b == null) {
            throw new StandInServer.Refusal("This member is not blocked");
        }
        store.blocks.remove(b);
        return null;
    }
}
