package com.alvavia.service.api;

/** An error code that a service reports; enums of codes implement it. */
public interface ErrorCode {
}
