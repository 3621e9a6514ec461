/*
 * Fetches a single device location through the fused location provider and hands it to a listener.
 * The builder carries the context, listener and timing values, and the constructor turns them into
 * a request and a provider client. fetchLastLocation tries the cached last location first. When
 * that is missing or there is no listener, it registers for live updates. The live-update callback
 * reports the first non-null fix and then unregisters itself, so each fetch is a one-shot.
 */
package com.pritanor.android.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.pritanor.android.callback.LocationCallback;
import com.pritanor.android.logger.SMTLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LocationTracker {
    private final String tag = LocationTracker.class.getSimpleName();
    private Context context;
    private LocationCallback listener;
    /**
     * These start at 500 m and 60000, 30000 and 300000 ms, and the builder values replace them
     * when the constructor's second block succeeds.
     */
    private float minDistance;
    private long updateInterval;
    private long fastestInterval;
    private long maxWaitTime;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedClient;
    /**
     * Kept as one final instance because stopLocationUpdates can only remove updates registered
     * with this same callback object.
     */
    private final com.google.android.gms.location.LocationCallback locationCallback;

    public LocationTracker(LocationTrackerBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        this.minDistance = 500.0F;
        this.updateInterval = 60000L;
        this.fastestInterval = 30000L;
        this.maxWaitTime = 60000L * 5;
        // This first request uses the defaults, so the tracker still has a usable request if
        // reading from the builder fails below.
        LocationRequest.Builder requestBuilder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, updateInterval);

        // If any of these setters throws, the error is logged and the request is built with
        // whatever was already applied.
        try {
            requestBuilder.setMinUpdateDistanceMeters(minDistance);
            requestBuilder.setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL);
            requestBuilder.setWaitForAccurateLocation(true);
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
        LocationRequest request = requestBuilder.build();
        Intrinsics.checkNotNullExpressionValue(request, "Builder(Priority.PRIORIT\u2026      }\n        }.build()");
        this.locationRequest = request;

        // If anything here throws, the error is logged, fusedClient stays null and locationRequest
        // keeps the default request. Later calls then throw when they read the client.
        try {
            Context builderContext = builder.getContext();
            this.context = builderContext;

            // throwUninitializedPropertyAccessException always throws, so a null context goes
            // straight to the catch below and the assignment after it never runs.
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mContext");
                builderContext = null;
            }

            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(builderContext);
            Intrinsics.checkNotNullExpressionValue(client, "getFusedLocationProviderClient(mContext)");
            this.fusedClient = client;
            // With builder defaults this gives minDistance 0 (the builder never assigns it),
            // updateInterval 5000 and fastestInterval 10000.
            this.minDistance = builder.getMinDistance();
            this.updateInterval = builder.getInterval();
            this.fastestInterval = builder.getFastestInterval();
            this.listener = builder.getListener();
            // Reusing requestBuilder keeps the high-accuracy priority, granularity and
            // wait-for-accurate-location settings from the first build. Only the interval, minimum
            // interval and distance change.
            this.locationRequest = requestBuilder.setIntervalMillis(updateInterval).setMinUpdateIntervalMillis(fastestInterval)
                    .setMinUpdateDistanceMeters(minDistance).build();
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }

        this.locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Intrinsics.checkNotNullParameter(locationResult, "locationResult");
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    LocationTracker tracker = LocationTracker.this;
                    LocationCallback callback = LocationTracker.getListener(tracker);
                    if (callback != null) {
                        callback.onLocationFetchSuccess(location);
                    }
                    // Stopping after the first non-null fix makes live updates one-shot. A result
                    // without a location leaves updates running.
                    tracker.stopLocationUpdates();
                }
            }
        };
    }

    /**
     * Static accessor that lets the anonymous and local callback classes read the private
     * listener.
     */
    public static final LocationCallback getListener(LocationTracker locationTracker) {
        return locationTracker.listener;
    }

    public static final void requestLocationUpdates(LocationTracker locationTracker) {
        locationTracker.requestLocationUpdates();
    }

    /**
     * Callbacks run on the main looper. Any failure, including a missing client, is logged and
     * reported to the listener instead of reaching the caller.
     */
    private void requestLocationUpdates() {
        try {
            FusedLocationProviderClient client = fusedClient;
            if (client == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mFusedLocationClient");
                client = null;
            }

            client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
            if (listener != null) listener.onLocationFetchFailed(e);
        }
    }

    /**
     * Reports the last known location to the listener, or starts location updates when there is none.
     */
    public final void fetchLastLocation() {
        // Unlike requestLocationUpdates, this has no catch, so a missing client throws to the
        // caller of fetchLastLocation.
        FusedLocationProviderClient client = fusedClient;
        if (client == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mFusedLocationClient");
            client = null;
        }

        Task task = client.getLastLocation();

        // Decides between using the cached location and falling back to live updates.
        final class LocationFetchCallback extends Lambda implements Function1 {
            LocationFetchCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                onLocationFetched((Location) o);
                return Unit.INSTANCE;
            }

            public final void onLocationFetched(Location location) {
                if (location != null) {
                    LocationCallback callback = LocationTracker.getListener(LocationTracker.this);
                    Unit result;
                    if (callback != null) {
                        callback.onLocationFetchSuccess(location);
                        result = Unit.INSTANCE;
                    } else {
                        result = null;
                    }

                    // result is null only when there is no listener. In that case, and when the
                    // location is null, control falls through and live updates are requested.
                    if (result != null) {
                        return;
                    }
                }

                requestLocationUpdates(LocationTracker.this);
            }
        }

        Function1 function = new LocationFetchCallback();
        // A failed last-location task goes straight to onLocationFetchFailed and does not try live
        // updates.
        task.addOnSuccessListener(result -> onLastLocationSuccess(function, result))
                .addOnFailureListener(exception -> onLastLocationFailure(this, exception));
    }

    public final void stopLocationUpdates() {
        FusedLocationProviderClient client = fusedClient;
        // This throw is not caught, so calling stop on a tracker whose client was never created
        // fails.
        if (client == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mFusedLocationClient");
            client = null;
        }

        client.removeLocationUpdates(locationCallback);
    }

    private static final void onLastLocationSuccess(Function1 function, Object result) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(result);
    }

    /**
     * Only the last-location task failure goes through here. Failures in registering for updates
     * are reported by requestLocationUpdates.
     */
    private static final void onLastLocationFailure(LocationTracker locationTracker, Exception exception) {
        Intrinsics.checkNotNullParameter(locationTracker, "this$0");
        Intrinsics.checkNotNullParameter(exception, "it");
        LocationCallback callback = locationTracker.listener;
        if (callback != null) {
            callback.onLocationFetchFailed(exception);
        }
    }

    public static final class LocationTrackerBuilder {
        private final Context context;
        private LocationCallback listener;
        private float minDistance;
        private long interval;
        private long fastestInterval;
        private long maxWaitTime;

        /**
         * Defaults are interval 5000 ms, fastest interval 10000 ms and maxWaitTime 25000 ms. The
         * context is checked non-null here, so the tracker can rely on getContext.
         */
        public LocationTrackerBuilder(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            this.context = context;
            this.interval = 5000L;
            this.fastestInterval = 5000L * 2;
            this.maxWaitTime = 5000L * 5;
        }

        /**
         * Returns this so setListener can be chained before build. It is the only setter, so the
         * other values always keep their defaults.
         */
        public final LocationTrackerBuilder setListener(LocationCallback listener) {
            Intrinsics.checkNotNullParameter(listener, "listner");
            this.listener = listener;

            return this;
        }

        public final Context getContext() {
            return this.context;
        }

        public final long getFastestInterval() {
            return this.fastestInterval;
        }

        public final LocationCallback getListener() {
            return this.listener;
        }

        /**
         * No code shown assigns minDistance, so this returns 0 and updates are not filtered by
         * distance.
         */
        public final float getMinDistance() {
            return this.minDistance;
        }

        public final long getInterval() {
            return this.interval;
        }

        public final LocationTracker build() {
            return new LocationTracker(this);
        }
    }
}
