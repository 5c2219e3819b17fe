package com.ts.transer.server;

import com.ts.transer.model.ChatNumLeft;
import com.ts.transer.model.UserInfo;
import com.ts.transer.model.UserInfoList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * People to meet: the Meet cards (usr/search), the Find grid (usr/find), a member as another
 * sees them (usr/info) and the new chats one may still start today (usr/left_chat_num).
 */
class PeopleApi {
    /**
     * The filters' gender flags, in their order male, female, ts, mf, mm, ff, queer, as the
     * UserInfo.gender codes they stand for. The filter screens show ts as CD/TV, mf as Couple,
     * mm as Trans Man and ff as Trans Woman.
     */
    private static final int[] GENDER_FLAGS = {1, 2, 3, 4, 7, 8, 9};
    private final Store store;
    private final FeedApi feedApi;

    PeopleApi(StandInServer server) {
        this.store = server.store;
        this.feedApi = new FeedApi(server);
    }

    UserInfoList search(StandInServer.Req r) {
        return people(r, r.num("verified") == 1, false);
    }

    UserInfoList find(StandInServer.Req r) {
        return people(r, false, r.num("is_online") == 1);
    }

    // others with a complete profile who pass the filter, newest accounts first, one page;
    // not those blocked either way, nor those I reported
    private UserInfoList people(StandInServer.Req r, boolean verifiedOnly, boolean onlineOnly) {
        Store.User me = r.user();
        int minAge = r.num("min_age");
        int maxAge = r.num("max_age") > 0 ? r.num("max_age") : Integer.MAX_VALUE;
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : store.users) {
            if (u != me && u.age > 0 && u.age >= minAge && u.age <= maxAge
                    && !store.blockedEither(me.id, u.id) && !store.reported(me.id, u.id)
                    && (!verifiedOnly || u.verified == 1) && (!onlineOnly || u.isOnline)
                    && genderWanted(r.str("gender"), u.gender) && inArea(r, u)) {
                found.add(u);
            }
        }
        found.sort(Comparator.comparingLong((Store.User u) -> u.createdAt).thenComparingInt(u -> u.id).reversed());
        UserInfoList list = new UserInfoList();
        list.page = Math.max(r.num("page"), 1);
        list.per_page = r.num("per_page");
        list.total = found.size();
        list.users = new ArrayList<>();
        for (Store.User u : r.page(found)) {
            list.users.add(store.userInfo(u, me));
        }
        return list;
    }

    // the member of user_id as I see them, with their feeds (not those I reported or blocked), newest first; not one who blocked me
    UserInfo info(StandInServer.Req r) {
        Store.User me = r.user();
        Store.User u = store.userById(r.num("user_id"));
        if (u == null || store.blockOf(u.id, me.id) != null) {
            throw new StandInServer.Refusal("This member is not available");
        }
        UserInfo info = store.userInfo(u, me);
        List<Store.Feed> theirs = new ArrayList<>();
        for (Store.Feed f : store.feeds) {
            if (f.userId == u.id && !FeedApi.hidden(f, me)) {
                theirs.add(f);
            }
        }
        theirs.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : b.id - a.id);
        info.feeds = new ArrayList<>();
        for (Store.Feed f : theirs) {
            info.feeds.add(feedApi.feedInfo(f, me));
        }
        return info;
    }

    // freeChatNum less the conversations I started today
    ChatNumLeft leftChatNum(StandInServer.Req r) {
        ChatNumLeft left = new ChatNumLeft();
        left.free_chat_num = store.freeChatsLeft(r.user());
        return left;
    }

    /** Whether the 0/1 flags want this gender; no flag set (or none sent) wants everyone. */
    static boolean genderWanted(String flags, int gender) {
        if (!flags.contains("1")) {
            return true;
        }
        for (int i = 0; i < GENDER_FLAGS.length; i++) {
            if (GENDER_FLAGS[i] == gender) {
                return i < flags.length() && flags.charAt(i) == '1';
            }
        }
        return false;
    }

    /** Country "0" is anywhere; otherwise the country and, where given, the state and city. */
    static boolean inArea(StandInServer.Req r, Store.User u) {
        return anyOr(r.str("country_id"), u.countryId) && anyOr(r.str("state_id"), u.stateId)
                && anyOr(r.str("city_id"), u.cityId);
    }

    private static boolean anyOr(String wanted, String value) {
        return wanted.isEmpty() || wanted.equals("0") || wanted.equals(value);
    }
}
