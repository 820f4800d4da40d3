package com.alvavia.identity.entity.model;

/** A user of the identity service, as a grant names it. */
public final class User {
}
