package com.alvavia.service.bt;

import java.util.List;

public record AccessGrant(boolean allUsers,
                          List<com.alvavia.identity.entity.model.User> users,
                          List<com.alvavia.identity.entity.model.Group> groups) {

    /**
     * The lists are stored as passed, so later changes to them show through the grant.
     */
    public static AccessGrant create(boolean allUsers,
                                     List<com.alvavia.identity.entity.model.User> users,
                                     List<com.alvavia.identity.entity.model.Group> groups) {
        return new AccessGrant(allUsers, users, groups);
    }

}
