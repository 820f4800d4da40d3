/*
 * A runnable main that maps one NetworkValidation reason to its NetworkErrorCode and prints an
 * empty HealthStatsReport as JSON.
 */
package com.alvavia.example;

import com.alvavia.service.av.network.error.NetworkErrorCode;
import com.alvavia.service.domain.network.validation.NetworkValidation;
import com.alvavia.stats.health.HealthStatsReport;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The library's short example: an error code from a validation reason, and a report as JSON. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        NetworkValidation.Reason reason = NetworkValidation.Reason.IP_SUBNET_INVALID;
        // IP_SUBNET_INVALID maps to IPV4_INCORRECT_SUBNET, as LibraryTest checks.
        System.out.println(reason + " -> " + NetworkErrorCode.fromReason(reason));
        // The empty report prints as {"health_stats":[]}.
        System.out.println(new ObjectMapper().writeValueAsString(HealthStatsReport.empty()));
    }
}
