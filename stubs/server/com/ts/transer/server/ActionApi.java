package com.ts.transer.server;

import com.ts.transer.model.MatchInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.model.UserInfoList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * What a member does to another: like (action/like, a like back is a match), unlike, report,
 * block, the block list, unblock, and who likes me (action/like_me_list).
 */
class ActionApi {
    private final Store store;
    private final ChatSocket socket;

    ActionApi(StandInServer server) {
        this.store = server.store;
        this.socket = server.socket;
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

    MatchInfo like(StandInServer.Req r) {
        Store.User me = r.user();
        Store.User to = other(r);
        if (store.blockedEither(me.id, to.id)) {
            throw new StandInServer.Refusal("This member is not available");
        }
        MatchInfo match = new MatchInfo();
        if (store.likeOf(me.id, to.id) == null) {
            if (!me.isVip && likesToday(me) >= store.likesPerDay) {
                throw new StandInServer.Refusal("LEFT_LIKE_NUM_ZERO");
            }
            store.like(me, to);
            socket.pushLikes(to.id);
        }
        match.is_match = store.isMatch(me.id, to.id) ? 1 : 0;
        return match;
    }

    private int likesToday(Store.User me) {
        int n = 0;
        long today = Store.today();
        for (Store.Like l : store.likes) {
            n += l.fromId == me.id && l.time >= today ? 1 : 0;
        }
        return n;
    }

    Void unlike(StandInServer.Req r) {
        Store.Like l = store.likeOf(r.user().id, r.num("to_id"));
        if (l == null) {
            throw new StandInServer.Refusal("You do not like this member");
        }
        store.likes.remove(l);
        return null;
    }

    Void report(StandInServer.Req r) {
        Store.User me = r.user();
        Store.User to = other(r);
        if (!store.reported(me.id, to.id)) {
            Store.Report p = new Store.Report();
            p.fromId = me.id;
            p.toId = to.id;
            store.reports.add(p);
        }
        return null;
    }

    Void block(StandInServer.Req r) {
        Store.User me = r.user();
        Store.User to = other(r);
        if (store.blockOf(me.id, to.id) != null) {
            throw new StandInServer.Refusal("This member is blocked already");
        }
        store.block(me, to);
        return null;
    }

    // who likes me, the latest like first, one page; the page's likes are seen from now on
    UserInfoList likeMeList(StandInServer.Req r) {
        Store.User me = r.user();
        List<Store.Like> mine = new ArrayList<>();
        for (Store.Like l : store.likes) {
            if (l.toId == me.id && !store.blockedEither(me.id, l.fromId)) {
                mine.add(l);
            }
        }
        mine.sort(Comparator.comparingLong((Store.Like l) -> l.time).reversed());
        UserInfoList list = new UserInfoList();
        list.page = Math.max(r.num("page"), 1);
        list.per_page = r.num("per_page");
        list.total = mine.size();
        list.users = new ArrayList<>();
        for (Store.Like l : r.page(mine)) {
            UserInfo info = store.userInfo(store.userById(l.fromId), me);
            info.like_time = l.time;
            info.is_viewed = l.viewed ? 1 : 0;
            l.viewed = true;
            list.users.add(info);
        }
        return list;
    }

    // the other member of to_id, not oneself
    private Store.User other(StandInServer.Req r) {
        Store.User to = store.userById(r.num("to_id"));
        if (to == null || to == r.user()) {
            throw new StandInServer.Refusal("This member is not available");
        }
        return to;
    }
}
