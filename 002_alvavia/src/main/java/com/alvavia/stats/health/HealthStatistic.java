package com.alvavia.stats.health;

/** One health statistic of a report. */
public interface HealthStatistic {
}
