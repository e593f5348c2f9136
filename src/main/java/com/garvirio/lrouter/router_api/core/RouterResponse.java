/*
 * Holds the outcome of one routing call: the target uri as a string, a success flag, a code from
 * ResultCodes, a message and a Bundle of result values. A new response starts with the flag false,
 * code 0 (equal to SUCCESS) and an empty message, so producers must set the flag explicitly on
 * success. writeToParcel and the Parcel constructor share one field order: uri, flag as int, code,
 * message, bundle.
 */
package com.garvirio.lrouter.router_api.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvirio.lrouter.router_api.util.BundleUtils;

public class RouterResponse implements Parcelable {

    /**
     * Stored as a string so it can be written straight to a Parcel; the no-argument constructor
     * leaves it null until setRouterUri is called.
     */
    private String mRouterUri;
    /**
     * 调用结果
     */
    private boolean mCallResult = false;
    /**
     * 调用错误码
     */
    private int mCallResultCode = 0;

    public void setRouterUri(@NonNull RouterUri routerUri) {
        this.mRouterUri = routerUri.toString();
    }

    /**
     * 调用错误信息
     */
    @Nullable
    private String mCallResultMessage = "";

    public static final String KEY_RESULT = "result";

    /**
     * The field is public and final, so callers can read or add to it but never replace it, and
     * the Parcel constructor merges into it.
     */
    public final Bundle mResultBundle = new Bundle();

    public RouterResponse() {

    }

    public RouterResponse(@NonNull RouterUri routerUri) {
        this.mRouterUri = routerUri.toString();
    }

    protected RouterResponse(@NonNull Parcel in) {
        mRouterUri = in.readString();
        // Any nonzero int reads as true; writeToParcel writes only 1 or 0.
        mCallResult = in.readInt() != 0;
        mCallResultCode = in.readInt();
        mCallResultMessage = in.readString();
        // The class's own loader is passed so that Parcelable values stored in the bundle can be
        // rebuilt.
        mResultBundle.putAll(in.readBundle(getClass().getClassLoader()));
    }

    public static final Creator<RouterResponse> CREATOR = new Creator<RouterResponse>() {
        @NonNull
        @Override
        public RouterResponse createFromParcel(@NonNull Parcel in) {
            return new RouterResponse(in);
        }

        @NonNull
        @Override
        public RouterResponse[] newArray(int size) {
            return new RouterResponse[size];
        }
    };

    public boolean getCallResult() {
        return mCallResult;
    }

    public void setCallResult(boolean mResult) {
        this.mCallResult = mResult;
    }

    public int getCallResultCode() {
        return mCallResultCode;
    }

    public void setCallResultCode(int mResultCode) {
        this.mCallResultCode = mResultCode;
    }

    @Nullable
    public String getCallResultMessage() {
        return mCallResultMessage;
    }

    public void setCallResultMessage(@Nullable String mResultMessage) {
        this.mCallResultMessage = mResultMessage;
    }

    public Bundle getBundle() {
        return mResultBundle;
    }

    public void putResultObject(String key, Object data) {
        BundleUtils.bundlePut(mResultBundle, key, data);
    }

    public Object getResultObject(String key) {
        return mResultBundle.get(key);
    }

    public boolean resultContainsKey(@NonNull String resultKey) {
        return mResultBundle.containsKey(resultKey);
    }

    @Override
    public String toString() {
        return "RouterResponse{" +
                "mRouterUri='" + mRouterUri + '\'' +
                ", mCallResult=" + mCallResult +
                ", mCallResultCode=" + mCallResultCode +
                ", mCallResultMessage='" + mCallResultMessage + '\'' +
                ", mResultBundle=" + mResultBundle +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mRouterUri);
        dest.writeInt(mCallResult ? 1 : 0);
        dest.writeInt(mCallResultCode);
        dest.writeString(mCallResultMessage);
        dest.writeBundle(mResultBundle);
    }
}
