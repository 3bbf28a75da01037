package com.posthog.surveys;

/** Stand-in for the analytics SDK's surveys UI delegate type. */
public interface PostHogSurveysDelegate {
}
