/*
 * Immutable API model wrapping a list of periods, serialized under the key periods and built
 * through the generated ImmutablePeriodsReport builder.
 */
package com.alvavia.stats.health;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import com.alvavia.annotations.ImmutableStyle;
import com.alvavia.common.model.ApiModel;

import java.util.List;

import org.immutables.value.Value;

/**
 * Jackson serializes instances as the generated immutable class rather than through this
 * interface.
 */
@JsonSerialize(as = ImmutablePeriodsReport.class)
@ImmutableStyle
@Value.Immutable
public interface PeriodsReport extends ApiModel {
    @JsonProperty("periods")
    List<Period> periods();

    static ImmutablePeriodsReport.PeriodsReportBuilder builder() {
        return ImmutablePeriodsReport.builder();
    }
}
