// Stand-in for Play services' PendingResult, for running the app under Robolectric.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    // The result, or null while the call has not been answered.
    public abstract R await();
}
