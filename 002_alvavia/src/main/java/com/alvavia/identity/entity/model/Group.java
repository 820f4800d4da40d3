package com.alvavia.identity.entity.model;

/** A group of users of the identity service, as a grant names it. */
public final class Group {
}
