package com.ts.transer.server;

import com.ts.transer.model.MessageInfo;
import com.ts.transer.model.MessageInfoList;
import com.ts.transer.model.MessageInfoSub;
import com.ts.transer.model.MessageInfoSubList;
import com.ts.transer.model.UserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat: the conversation list with the matches strip (chat/list), none of those blocked either
 * way; a conversation's id, its messages, read and delete; the support's (user 0) messages.
 */
class ChatApi {
    /** MessageInfo.type of the support's (system) messages' row. */
    static final int SYSTEM = 101;
    private final Store store;

    ChatApi(StandInServer server) {
        this.store = server.store;
    }

    MessageInfoList list(StandInServer.Req r) {
        Store.User me = r.user();
        // one row per other side, by its newest message
        Map<Integer, MessageInfo> rows = new LinkedHashMap<>();
        for (Store.Message m : store.messages) {
            if (m.fromId != me.id && m.toId != me.id || m.deletedFor.contains(me.id)) {
                continue;
            }
            int other = m.fromId == me.id ? m.toId : m.fromId;
            if (store.blockedEither(me.id, other)) {
                continue;
            }
            MessageInfo row = rows.get(other);
            if (row == null) {
                row = conversation(me, other);
                rows.put(other, row);
            }
            if (row.last_message == null || m.time > row.last_message.time
                    || m.time == row.last_message.time && m.id > row.last_message.id) {
                row.last_message = sub(m, row.conv_id);
            }
            if (m.toId == me.id && !m.read) {
                row.unread_cnt++;
            }
        }
        List<MessageInfo> all = new ArrayList<>(rows.values());
        all.sort((a, b) -> a.last_message.time != b.last_message.time
                ? Long.compare(b.last_message.time, a.last_message.time) : b.last_message.id - a.last_message.id);
        MessageInfoList list = new MessageInfoList();
        list.total = all.size();
        list.list = r.page(all);
        list.match = matches(me);
        return list;
    }

    // the conversation with user_id (0: the support)
    MessageInfo convId(StandInServer.Req r) {
        Store.User me = r.user();
        int other = r.num("user_id");
        if (other != 0 && (store.userById(other) == null || other == me.id)) {
            throw new StandInServer.Refusal("This member is not available");
        }
        MessageInfo info = new MessageInfo();
        info.conv_id = store.convId(me.id, other);
        return info;
    }

    // my messages with with_id above min_id, newest first, one page; can_reply: Store.mayWrite.
    // The support's are read by chat/sys_message: none here.
    MessageInfoSubList detail(StandInServer.Req r) {
        Store.User me = r.user();
        int with = r.num("with_id");
        if (with == 0) {
            return null;
        }
        Store.User other = store.userById(with);
        if (other == null || other == me || store.blockOf(other.id, me.id) != null) {
            throw new StandInServer.Refusal("This member is not available");
        }
        MessageInfoSubList list = messages(r, me, with, r.num("min_id"));
        list.with = store.userInfo(other, me);
        for (Store.Message m : store.messages) {
            list.with.is_other_side_sent |= m.fromId == with && m.toId == me.id ? 1 : 0;
        }
        list.can_reply = store.mayWrite(me, other) ? 1 : 0;
        return list;
    }

    // the support's messages to me, newest first; conv_id is my conversation with the support, as in chat/list
    MessageInfoSubList sysMessage(StandInServer.Req r) {
        Store.User me = r.user();
        MessageInfoSubList list = messages(r, me, 0, 0);
        for (Store.Message m : store.messages) {
            m.read |= m.fromId == 0 && m.toId == me.id;
        }
        return list;
    }

    private MessageInfoSubList messages(StandInServer.Req r, Store.User me, int with, int minId) {
        List<Store.Message> all = new ArrayList<>();
        for (Store.Message m : store.messages) {
            if (Store.between(m, me.id, with) && m.id > minId && !m.deletedFor.contains(me.id)) {
                all.add(m);
            }
        }
        all.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
        MessageInfoSubList list = new MessageInfoSubList();
        list.total = all.size();
        list.conv_id = store.convId(me.id, with);
        list.list = new ArrayList<>();
        for (Store.Message m : r.page(all)) {
            list.list.add(sub(m, list.conv_id));
        }
        return list;
    }

    // the other side's messages to me in conv_id are read
    Void markRead(StandInServer.Req r) {
        Store.User me = r.user();
        int other = conversationOf(r, me);
        for (Store.Message m : store.messages) {
            m.read |= m.fromId == other && m.toId == me.id;
        }
        return null;
    }

    // the conversation's messages so far are gone for me (not for the other side)
    Void delete(StandInServer.Req r) {
        Store.User me = r.user();
        int other = conversationOf(r, me);
        for (Store.Message m : store.messages) {
            if (Store.between(m, me.id, other)) {
                m.deletedFor.add(me.id);
            }
        }
        return null;
    }

    // the support's row: msg_id is its conv_id (Fragment_Main_3.DeleteMessage_System); the support's messages to me are gone for me
    Void delSysMessage(StandInServer.Req r) {
        Store.User me = r.user();
        boolean found = false;
        boolean mine = r.num("msg_id") == store.convId(me.id, 0);
        for (Store.Message m : store.messages) {
            if (mine && m.fromId == 0 && m.toId == me.id && !m.deletedFor.contains(me.id)) {
                m.deletedFor.add(me.id);
                found = true;
            }
        }
        if (!found) {
            throw new StandInServer.Refusal("This message is gone already");
        }
        return null;
    }

    private int conversationOf(StandInServer.Req r, Store.User me) {
        int other = store.convOther(me, r.num("conv_id"));
        if (other < 0) {
            throw new StandInServer.Refusal("This conversation is not yours");
        }
        return other;
    }

    private MessageInfo conversation(Store.User me, int other) {
        MessageInfo row = new MessageInfo();
        row.with = new MessageInfo.FromUser();
        row.with.user_id = other;
        // the support's row too: its conv_id is from the conversations' sequence, none other's
        row.conv_id = store.convId(me.id, other);
        Store.User u = store.userById(other);
        if (u == null) {
            row.type = SYSTEM;
            row.with.nickname = "";
            row.with.photo_url = "";
            return row;
        }
        UserInfo info = store.userInfo(u, me);
        row.with.nickname = info.nickname;
        row.with.age = info.age;
        row.with.gender = info.gender;
        row.with.photo_url = info.photo_url;
        row.with.is_vip = info.is_vip;
        row.with.is_match = store.isMatch(me.id, other) ? 1 : 0;
        for (Store.Message m : store.messages) {
            if (m.fromId == other && m.toId == me.id) {
                row.with.is_other_side_sent = 1;
            }
        }
        return row;
    }

    private static MessageInfoSub sub(Store.Message m, int convId) {
        MessageInfoSub sub = new MessageInfoSub();
        sub.id = m.id;
        sub.message = m.text;
        sub.time = m.time;
        sub.conv_id = convId;
        sub.from_id = m.fromId;
        sub.to_id = m.toId;
        return sub;
    }

    // the users liked both ways, the newest match first
    private List<UserInfo> matches(Store.User me) {
        List<UserInfo> list = new ArrayList<>();
        List<Store.Like> mine = new ArrayList<>();
        for (Store.Like l : store.likes) {
            if (l.toId == me.id && store.likeOf(me.id, l.fromId) != null && !store.blockedEither(me.id, l.fromId)) {
                mine.add(l);
            }
        }
        mine.sort((a, b) -> Long.compare(matchTime(b), matchTime(a)));
        for (Store.Like l : mine) {
            UserInfo info = store.userInfo(store.userById(l.fromId), me);
            info.is_match = 1;
            info.like_time = matchTime(l);
            info.is_viewed = l.viewed ? 1 : 0;
            list.add(info);
        }
        return list;
    }

    private long matchTime(Store.Like toMe) {
        return Math.max(toMe.time, store.likeOf(toMe.toId, toMe.fromId).time);
    }
}
