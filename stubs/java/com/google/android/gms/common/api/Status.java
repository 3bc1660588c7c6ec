// Stand-in for Google Play services: a status code of a Play services call (0 = success, 16 = canceled).
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status RESULT_SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
