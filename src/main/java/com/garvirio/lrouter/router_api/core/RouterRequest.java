/*
 * Carries a route target and its parameters between processes. The RouterUri travels in its string
 * form and is rebuilt on reading. Parameters live in a Bundle created with the object, which is
 * never replaced and is only added to.
 */
package com.garvirio.lrouter.router_api.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.garvirio.lrouter.router_api.util.BundleUtils;

public class RouterRequest implements Parcelable {

    private final RouterUri mRouterUri;
    private final Bundle mParamsBundle = new Bundle();

    protected RouterRequest(@NonNull Parcel in) {
        mRouterUri = new RouterUri(in.readString());
        // Reads in the order writeToParcel writes, uri string then Bundle; the class's own loader
        // lets Parcelable values in the Bundle be rebuilt.
        setParamsBundle(in.readBundle(getClass().getClassLoader()));
    }

    public static final Creator<RouterRequest> CREATOR = new Creator<RouterRequest>() {
        @NonNull
        @Override
        public RouterRequest createFromParcel(@NonNull Parcel in) {
            return new RouterRequest(in);
        }

        @NonNull
        @Override
        public RouterRequest[] newArray(int size) {
            return new RouterRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public RouterUri getRouterUri() {
        return mRouterUri;
    }

    public RouterRequest(@NonNull String routerUri) {
        this.mRouterUri = new RouterUri(routerUri);
    }

    public RouterRequest(@NonNull RouterUri routerUri) {
        this.mRouterUri = routerUri;
    }

    public Bundle getParamsBundle() {
        return mParamsBundle;
    }

    public void putParamsObject(String key, Object data) {
        BundleUtils.bundlePut(mParamsBundle, key, data);
    }

    public Object getParamsObject(String key) {
        return mParamsBundle.get(key);
    }

    public void setParamsBundle(Bundle paramsBundle) {
        // putAll merges: keys already present are overwritten and others stay, so two calls
        // combine both bundles.
        this.mParamsBundle.putAll(paramsBundle);
    }

    @Override
    public String toString() {
        return "RouterRequest{" +
                "mRouterUri='" + mRouterUri + '\'' +
                ", mParamsBundle=" + mParamsBundle +
                '}';
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mRouterUri.toString());
        dest.writeBundle(mParamsBundle);
    }
}
