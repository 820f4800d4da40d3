/*
 * Carries an access grant: a flag that covers all users, plus explicit lists of users and groups.
 */
package com.alvavia.service.bt;

import com.alvavia.identity.entity.model.Group;
import com.alvavia.identity.entity.model.User;

import java.util.List;

public record AccessGrant(boolean allUsers,
                          List<User> users,
                          List<Group> groups) {

    /**
     * Passes its arguments unchanged to the canonical constructor, so the lists are stored as
     * given, including null.
     */
    public static AccessGrant create(boolean allUsers,
                                     List<User> users,
                                     List<Group> groups) {
        return new AccessGrant(allUsers, users, groups);
    }

}
