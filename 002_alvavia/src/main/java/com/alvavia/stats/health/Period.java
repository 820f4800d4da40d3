package com.alvavia.stats.health;

/** One period of a periods report. */
public interface Period {
}
