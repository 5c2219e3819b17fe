package com.ts.transer.server;

import com.ts.transer.model.CommentInfo;
import com.ts.transer.model.CommentInfoList;
import com.ts.transer.model.FeedInfo;
import com.ts.transer.model.FeedList;
import com.ts.transer.model.NotificationInfo;
import com.ts.transer.model.NotificationInfoList;
import com.ts.transer.model.PhotoInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Feeds: everyone's (feed/list, by the feed filter on the poster, none of those blocked either
 * way, none I reported or blocked), one's own (feed/my_feeds), posting and deleting one's own,
 * likes, comments, reports and blocks of a feed, a feed's detail with its likers and a page of
 * comments, and the likes and comments by others on my feeds (chat/notification).
 */
class FeedApi {
    /** The most pictures a feed may have (photo_1..4). */
    static final int MAX_PHOTOS = 4;
    private final Store store;
    private final ChatSocket socket;

    FeedApi(StandInServer server) {
        this.store = server.store;
        this.socket = server.socket;
    }

    FeedList list(StandInServer.Req r) {
        Store.User me = r.user();
        List<Store.Feed> found = new ArrayList<>();
        for (Store.Feed f : store.feeds) {
            Store.User poster = store.userById(f.userId);
            if (PeopleApi.genderWanted(r.str("gender"), poster.gender) && PeopleApi.inArea(r, poster)
                    && !store.blockedEither(me.id, poster.id) && !hidden(f, me)) {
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

    // content and photo_1..4 (Base64): at least one picture, as the app asks; the text may be empty
    Void newFeed(StandInServer.Req r) {
        Store.User me = r.user();
        List<String> photos = new ArrayList<>();
        for (int i = 1; i <= MAX_PHOTOS; i++) {
            if (!r.str("photo_" + i).isEmpty()) {
                photos.add(r.str("photo_" + i));
            }
        }
        if (photos.isEmpty()) {
            throw new StandInServer.Refusal("Add at least one picture");
        }
        Store.Feed f = store.addFeed(me, html(r.str("content")));
        for (String photo : photos) {
            f.photoIds.add(store.addPhoto(photo));
        }
        return null;
    }

    Void deleteFeed(StandInServer.Req r) {
        Store.Feed f = feed(r);
        if (f.userId != r.user().id) {
            throw new StandInServer.Refusal("You can only delete your own posts");
        }
        store.feeds.remove(f);
        for (int id : f.photoIds) {
            store.photos.remove(String.valueOf(id));
        }
        return null;
    }

    Void like(StandInServer.Req r) {
        Store.Feed f = visibleFeed(r);
        store.likeFeed(r.user(), f);
        socket.pushNotifications(f.userId);
        return null;
    }

    Void unlike(StandInServer.Req r) {
        feed(r).likedBy.remove(r.user().id);
        return null;
    }

    // kept for an operator; the feed drops out of the reporter's feed list
    Void report(StandInServer.Req r) {
        Store.Feed f = visibleFeed(r);
        if (f.userId == r.user().id) {
            throw new StandInServer.Refusal("You can't report your own post.");
        }
        f.reportedBy.add(r.user().id);
        return null;
    }

    // the feed drops out of the blocker's lists and cannot be opened by them
    Void block(StandInServer.Req r) {
        Store.Feed f = visibleFeed(r);
        if (f.userId == r.user().id) {
            throw new StandInServer.Refusal("You can't block your own post.");
        }
        f.blockedBy.add(r.user().id);
        return null;
    }

    Void newComment(StandInServer.Req r) {
        Store.Feed f = visibleFeed(r);
        String content = r.str("content");
        if (content.isEmpty()) {
            throw new StandInServer.Refusal("Write your comment");
        }
        store.addComment(r.user(), f, html(content));
        socket.pushNotifications(f.userId);
        return null;
    }

    // the feed with its likers (in the order they liked) and a page of its comments, newest first
    FeedInfo detail(StandInServer.Req r) {
        Store.User me = r.user();
        Store.Feed f = visibleFeed(r);
        FeedInfo info = feedInfo(f, me);
        info.likes = new ArrayList<>();
        for (Store.FeedLike l : f.likedBy.values()) {
            info.likes.add(store.userInfo(store.userById(l.userId), me));
        }
        List<Store.Comment> comments = new ArrayList<>(f.comments);
        comments.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : b.id - a.id);
        info.comments = new CommentInfoList();
        info.comments.total = comments.size();
        info.comments.comments = new ArrayList<>();
        for (Store.Comment c : r.page(comments)) {
            CommentInfo ci = new CommentInfo();
            ci.id = c.id;
            ci.feed_id = f.id;
            ci.user_id = c.userId;
            ci.is_approved = 1;
            ci.with = store.userInfo(store.userById(c.userId), me);
            ci.content = c.content;
            ci.created_at = c.created;
            info.comments.comments.add(ci);
        }
        return info;
    }

    // likes (type 1) and comments (type 2) by others on my feeds, newest first; a page listed is viewed
    NotificationInfoList notifications(StandInServer.Req r) {
        Store.User me = r.user();
        List<NotificationInfo> all = new ArrayList<>();
        for (Store.Feed f : store.feeds) {
            if (f.userId != me.id) {
                continue;
            }
            for (Store.FeedLike l : f.likedBy.values()) {
                if (l.userId != me.id && !store.blockedEither(me.id, l.userId)) {
                    all.add(buzz(l.id, 1, "liked your post", l.time, l.viewed, f, l.userId, me));
                }
            }
            for (Store.Comment c : f.comments) {
                if (c.userId != me.id && !store.blockedEither(me.id, c.userId)) {
                    all.add(buzz(c.id, 2, c.content, c.created, c.viewed, f, c.userId, me));
                }
            }
        }
        all.sort((a, b) -> a.created_at != b.created_at ? Long.compare(b.created_at, a.created_at) : b.buzz_id - a.buzz_id);
        NotificationInfoList list = new NotificationInfoList();
        list.total = all.size();
        list.buzz = r.page(all);
        Set<Integer> listed = new HashSet<>();
        for (NotificationInfo n : list.buzz) {
            listed.add(n.buzz_id);
        }
        for (Store.Feed f : store.feeds) {
            for (Store.FeedLike l : f.likedBy.values()) {
                l.viewed |= f.userId == me.id && listed.contains(l.id);
            }
            for (Store.Comment c : f.comments) {
                c.viewed |= f.userId == me.id && listed.contains(c.id);
            }
        }
        return list;
    }

    private NotificationInfo buzz(int id, int type, String text, long time, boolean viewed, Store.Feed f, int fromId, Store.User me) {
        NotificationInfo n = new NotificationInfo();
        n.buzz_id = id;
        n.type = type;
        n.text = text;
        n.created_at = time;
        n.is_viewed = viewed ? 1 : 0;
        n.feed = feedInfo(f, me);
        n.with = store.userInfo(store.userById(fromId), me);
        return n;
    }

    // a member's text as the HTML the app shows: markup shown as typed, line breaks kept
    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /** The viewer reported or blocked the feed: it drops out of their lists. */
    static boolean hidden(Store.Feed f, Store.User viewer) {
        return f.reportedBy.contains(viewer.id) || f.blockedBy.contains(viewer.id);
    }

    private Store.Feed feed(StandInServer.Req r) {
        for (Store.Feed f : store.feeds) {
            if (f.id == r.num("feed_id")) {
                return f;
            }
        }
        throw new StandInServer.Refusal("This post is not available");
    }

    // a feed the user may see: not one they blocked, nor one of a member blocked either way
    private Store.Feed visibleFeed(StandInServer.Req r) {
        Store.Feed f = feed(r);
        Store.User me = r.user();
        if (f.blockedBy.contains(me.id) || store.blockedEither(me.id, f.userId)) {
            throw new StandInServer.Refusal("This post is not available");
        }
        return f;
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
        info.is_like = f.likedBy.containsKey(viewer.id) ? 1 : 0;
        return info;
    }
}
