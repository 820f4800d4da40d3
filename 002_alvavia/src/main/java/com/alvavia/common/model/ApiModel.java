package com.alvavia.common.model;

/** A model that crosses the service API as JSON. */
public interface ApiModel {
}
