/*
 * Immutable API model holding a list of health statistics, serialized to JSON under the key
 * health_stats and created through the generated builder.
 */
package com.alvavia.stats.health;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import com.alvavia.annotations.ValueStyle;
import com.alvavia.common.model.ApiModel;

import java.util.List;

import org.immutables.value.Value;

@JsonSerialize(as = ImmutableHealthStatsReport.class)
@Value.Immutable
@ValueStyle
public interface HealthStatsReport extends ApiModel {
    @JsonProperty("health_stats")
    List<HealthStatistic> healthStatistics();

    static ImmutableHealthStatsReport.HealthStatsReportBuilder builder() {
        return ImmutableHealthStatsReport.builder();
    }

    /**
     * Builds without adding any statistic, so the report carries an empty list rather than null.
     */
    static HealthStatsReport empty() {
        return builder().build();
    }
}
