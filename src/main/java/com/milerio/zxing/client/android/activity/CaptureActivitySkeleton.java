package com.milerio.zxing.client.android.activity;

/**
 * Legacy alias of {@link CaptureSkeletonActivity}.
 *
 * @deprecated Use {@link CaptureSkeletonActivity} instead
 */
@Deprecated
public abstract class CaptureActivitySkeleton extends CaptureSkeletonActivity {
}
