package com.ts.transer.server;

import java.util.ArrayList;
import java.util.List;

/** The signed-in user's own profile: photos, relationship, orientation, about me, verification. */
class ProfileApi {
    /** The choices the app offers (res/values/arrays.xml: relationship_content, sexuality_content), 1-based. */
    static final int RELATIONSHIPS = 6, ORIENTATIONS = 8;
    /** The most photos a profile holds: the photo screen's nine cells. */
    static final int MAX_PHOTOS = 9;
    private final Store store;

    ProfileApi(StandInServer server) {
        this.store = server.store;
    }

    Void updatePhotos(StandInServer.Req r) {
        Store.User u = r.user();
        if (r.params.containsKey("photo_cnt")) {
            return updatePhotoList(r, u);
        }
        // photo_1 alone (the head-photo prompt): the picture becomes the user's photo, ahead of the others
        if (r.str("photo_1").isEmpty()) {
            throw new StandInServer.Refusal("Add a picture");
        }
        u.photoIds.add(0, store.addPhoto(r.str("photo_1")));
        return null;
    }

    // the photo screen's whole list: delete_photo_ids ("12,15" or "12,15,") go; photo_1..photo_cnt
    // are, in the user's order, the id of a kept photo or a new picture in Base64
    private Void updatePhotoList(StandInServer.Req r, Store.User u) {
        int count = r.num("photo_cnt");
        if (count < 1) {
            throw new StandInServer.Refusal("Add a picture");
        }
        if (count > MAX_PHOTOS) {
            throw new StandInServer.Refusal("At most " + MAX_PHOTOS + " photos");
        }
        List<Integer> deleted = new ArrayList<>();
        for (String id : r.str("delete_photo_ids").split(",")) {
            if (!id.trim().isEmpty()) {
                deleted.add(ownPhoto(u, id.trim()));
            }
        }
        List<String> slots = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String slot = r.str("photo_" + i);
            if (slot.isEmpty()) {
                throw new StandInServer.Refusal("Photo " + i + " is missing");
            }
            if (slot.matches("\\d+") && deleted.contains(ownPhoto(u, slot))) {
                throw new StandInServer.Refusal("Photo " + i + " is also to be deleted");
            }
            slots.add(slot);
        }
        // every slot is checked before anything is kept
        List<Integer> photoIds = new ArrayList<>();
        for (String slot : slots) {
            photoIds.add(slot.matches("\\d+") ? Integer.parseInt(slot) : store.addPhoto(slot));
        }
        // a photo neither sent nor deleted stays, after those sent
        for (int id : u.photoIds) {
            if (!photoIds.contains(id) && !deleted.contains(id)) {
                photoIds.add(id);
            }
        }
        for (int id : deleted) {
            store.photos.remove(String.valueOf(id));
        }
        u.photoIds.clear();
        u.photoIds.addAll(photoIds);
        return null;
    }

    // the id of one of the user's photos
    private static int ownPhoto(Store.User u, String id) {
        try {
            if (u.photoIds.contains(Integer.parseInt(id))) {
                return Integer.parseInt(id);
            }
        } catch (NumberFormatException e) {
            // not an id
        }
        throw new StandInServer.Refusal("Not one of your photos: " + id);
    }

    Void updateRelationship(StandInServer.Req r) {
        Store.User u = r.user();
        u.relationship = choice(r.num("relationship"), RELATIONSHIPS);
        return null;
    }

    Void updateOrientation(StandInServer.Req r) {
        Store.User u = r.user();
        u.orientation = choice(r.num("orientation"), ORIENTATIONS);
        return null;
    }

    private static int choice(int value, int choices) {
        if (value < 1 || value > choices) {
            throw new StandInServer.Refusal("Choose one of the list");
        }
        return value;
    }

    Void updateAboutMe(StandInServer.Req r) {
        Store.User u = r.user();
        if (r.str("bio").isEmpty()) {
            throw new StandInServer.Refusal("Write something about yourself");
        }
        u.bio = r.str("bio");
        return null;
    }

    // the verification photo is kept for the team to look at; meanwhile the user is in review (3)
    Void verify(StandInServer.Req r) {
        Store.User u = r.user();
        if (u.verified == 1) {
            throw new StandInServer.Refusal("You are verified already");
        }
        if (r.str("photo").isEmpty()) {
            throw new StandInServer.Refusal("Take a photo");
        }
        u.verifyPhotoId = store.addPhoto(r.str("photo"));
        u.verified = 3;
        return null;
    }
}
