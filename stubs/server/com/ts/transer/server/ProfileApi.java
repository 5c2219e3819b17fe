package com.ts.transer.server;

/** The signed-in user's own profile: photos. */
class ProfileApi {
    private final Store store;

    ProfileApi(StandInServer server) {
        this.store = server.store;
    }

    // photo_1 alone (the head-photo prompt): the picture becomes the user's photo, ahead of the others
    Void updatePhotos(StandInServer.Req r) {
        Store.User u = r.user();
        if (r.params.containsKey("photo_cnt")) {
            throw new StandInServer.Refusal("Unknown request: v3/update/photos with a photo list");
        }
        if (r.str("photo_1").isEmpty()) {
            throw new StandInServer.Refusal("Add a picture");
        }
        u.photoIds.add(0, store.addPhoto(r.str("photo_1")));
        return null;
    }
}
