package com.ts.transer.server;

import com.ts.transer.model.FeedInfo;
import com.ts.transer.model.FeedList;
import com.ts.transer.model.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds: everyone's (feed/list, by the feed filter on the poster, none of those blocked either
 * way), one's own (feed/my_feeds), and likes on a feed (feed/like, feed/unlike).
 */
class FeedApi {
    private final Store store;

    FeedApi(StandInServer server) {
        this.store = server.store;
    }

    FeedList list(StandInServer.Req r) {
        Store.User me = r.user();
        List<Store.Feed> found = new ArrayList<>();
        for (Store.Feed f : store.feeds) {
            Store.User poster = store.userById(f.userId);
            if (PeopleApi.genderWanted(r.str("gender"), poster.gender) && PeopleApi.inArea(r, poster)
                    && !store.blockedEither(me.id, poster.id)) {
                found.add(f);
            }
        }
        return page(r, me, found);
    }

    FeedList myFeeds(StandInServer.Req r) {
        Store.User me = r.user();
        List<Store.Feed> found = new ArrayList<>();
        for (Store.Feed f : store.feeds) {
            if (f.userId == me.id) {
                found.add(f);
            }
        }
        return page(r, me, found);
    }

    Void like(StandInServer.Req r) {
        feed(r).likedBy.add(r.user().id);
        return null;
    }

    Void unlike(StandInServer.Req r) {
        feed(r).likedBy.remove(r.user().id);
        return null;
    }

    private Store.Feed feed(StandInServer.Req r) {
        for (Store.Feed f : store.feeds) {
            if (f.id == r.num("feed_id")) {
                return f;
            }
        }
        throw new StandInServer.Refusal("This post is not available");
    }

    // newest first, one page
    private FeedList page(StandInServer.Req r, Store.User me, List<Store.Feed> found) {
        found.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : b.id - a.id);
        FeedList list = new FeedList();
        list.total = found.size();
        list.feeds = new ArrayList<>();
        for (Store.Feed f : r.page(found)) {
            list.feeds.add(feedInfo(f, me));
        }
        return list;
    }

    FeedInfo feedInfo(Store.Feed f, Store.User viewer) {
        FeedInfo info = new FeedInfo();
        info.id = f.id;
        info.user_id = f.userId;
        info.content = f.content;
        info.with = store.userInfo(store.userById(f.userId), viewer);
        info.photos = new ArrayList<>();
        for (int id : f.photoIds) {
            PhotoInfo photo = new PhotoInfo();
            photo.id = id;
            photo.url = store.photoUrl(id);
            info.photos.add(photo);
        }
        info.like_num = f.likedBy.size();
        info.comment_num = f.comments.size();
        info.created_at = f.created;
        info.is_like = f.likedBy.contains(viewer.id) ? 1 : 0;
        return info;
    }
}
