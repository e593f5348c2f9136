/*
 * Carries one navigation request: the target Uri, an extras Bundle of fields, the Context, a
 * module name, a skip-interceptors flag and a lazily computed scheme-plus-host. Outcome data live
 * in the same Bundle: the result code, the error message and a completion listener. The listener
 * is stored as a Binder so it still works after the request is parceled to another process.
 * Parceling writes the Uri, fields, flag, cached scheme-host and module; a Context cannot be
 * parceled, so unparceling takes the application context from LRouter. start hands the finished
 * request to LRouter.
 */
package com.garvirio.lrouter.router_api.core.uri;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvirio.lrouter.router_api.LRouter;
import com.garvirio.lrouter.router_api.interfaces.IApplication;
import com.garvirio.lrouter.router_api.util.BundleUtils;
import com.garvirio.lrouter.router_api.util.Debugger;
import com.garvirio.lrouter.router_api.util.RouterUtils;

public class UriRequest implements Parcelable {

    private boolean isSkipInterceptors = false;

    /**
     * uri中的属性构成
     */
    @NonNull
    private Uri mUri;

    @NonNull
    private final Bundle mFields;

    @NonNull
    private final Context mContext;

    @NonNull
    private final String mModuleName;//模块名

    /**
     * Cache for schemeHost; setUri resets it to null so the next call recomputes it.
     */
    private String mSchemeHost = null;

    //解析回调接口
    public static final String FIELD_COMPLETE_LISTENER = "com.garvirio.lrouter.router_api.core.CompleteListener";

    //解析结果状态码
    public static final String FIELD_RESULT_CODE = "com.garvirio.lrouter.router_api.core.result";

    //解析结果提示文案
    public static final String FIELD_ERROR_MSG = "com.garvirio.lrouter.router_api.core.error.msg";


    public UriRequest(@NonNull Context context, Uri uri, Bundle fields,String moduleName) {
        mContext = context;
        // Null inputs are replaced: the module by LRouter's module name, the uri by Uri.EMPTY and
        // the fields by an empty Bundle, so getUri and getFields never return null.
        mModuleName = moduleName == null ? LRouter.getModuleName() : moduleName;
        mUri = uri == null ? Uri.EMPTY : uri;
        mFields = fields == null ? new Bundle() : fields;
    }

    protected UriRequest(Parcel in) {
        // Reads in the same order that writeToParcel writes; changing one side without the other
        // corrupts every field after the change.
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mFields = in.readBundle(getClass().getClassLoader());
        isSkipInterceptors = in.readByte() != 0;
        mSchemeHost = in.readString();
        mModuleName = in.readString();
        // The sender's Context is not parceled, so the receiver uses the application context
        // obtained from the router.
        mContext = ((IApplication)LRouter.router(LRouter.KEY_APPLICATION)).getApplicationContext();
    }

    public UriRequest(@NonNull Context context, String uri) {
        // A null or empty string becomes Uri.EMPTY through parseUriSafely, which makes isUriEmpty
        // true.
        this(context, parseUriSafely(uri), new Bundle(), null);
    }

    public UriRequest(@NonNull Context context, String uri, String moduleName) {
        this(context, parseUriSafely(uri), new Bundle(), moduleName);
    }

    public UriRequest(@NonNull Context context, Uri uri) {
        // The null resolves to the moduleName overload, so the default module name applies.
        this(context, uri, null);
    }

    public UriRequest(@NonNull Context context, Uri uri, String moduleName) {
        this(context, uri, new Bundle(), moduleName);
    }

    public UriRequest(@NonNull Context context, String uri, Bundle fields) {
        this(context, uri, fields, null);
    }

    public UriRequest(@NonNull Context context, String uri, Bundle fields, String moduleName) {
        this(context, parseUriSafely(uri), fields, moduleName);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
        dest.writeBundle(mFields);
        dest.writeByte((byte) (isSkipInterceptors ? 1 : 0));
        dest.writeString(mSchemeHost);
        dest.writeString(mModuleName);
    }

    public String getModule(){
        return mModuleName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public Bundle getFields() {
        return mFields;
    }

    private static Uri parseUriSafely(@Nullable String url) {
        return TextUtils.isEmpty(url) ? Uri.EMPTY : Uri.parse(url);
    }

    /**
     * 设置完成回调，以Binder形式存入fields
     */
    public UriRequest onComplete(@NonNull OnCompleteListener listener) {
        // The listener is wrapped in a Binder stub, so a copy of this request in another process
        // can still call back into the process that registered it.
        putField(FIELD_COMPLETE_LISTENER, new RemoteOnCompleteLister(listener));
        return this;
    }

    public UriRequest setResultCode(int code) {
        putField(FIELD_RESULT_CODE, code);
        return this;
    }

    public UriRequest setErrorMessage(String msg) {
        putField(FIELD_ERROR_MSG, msg);
        return this;
    }

    public OnCompleteListener getOnCompleteListener() {
        // Read as IBinder, which the stored stub is; returns null when no listener was set.
        IBinder binder = getField(IBinder.class, FIELD_COMPLETE_LISTENER);
        if (binder != null) {
            // In the same process this is the stub itself, so the listener runs on the calling
            // thread; in another process it is a proxy that sends one-way calls.
            final IOnCompleteListener remoteOnCompleteLister = IOnCompleteListener.Stub.asInterface(binder);
            return new OnCompleteListener() {
                @Override
                public void onSuccess(@NonNull UriRequest request) {
                    // Exceptions, including RemoteException from a dead remote process, are
                    // printed and do not propagate to the caller.
                    try {
                        remoteOnCompleteLister.onSuccess(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(@NonNull UriRequest request, int resultCode) {
                    try {
                        remoteOnCompleteLister.onError(request, resultCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return null;
    }

    /**
     * 状态码，默认500
     */
    public int getResultCode() {
        // Unset or wrongly typed values give CODE_ERROR.
        return getIntField(FIELD_RESULT_CODE, UriResult.CODE_ERROR);
    }

    /**
     * 报错信息
     */
    public String getErrorMessage() {
        // An unset or non-String message gives an empty string, not null.
        return getStringField(FIELD_ERROR_MSG, "");
    }

    /**
     * 返回scheme和host，用于路由匹配
     */
    public String schemeHost() {
        // Computed once from the current Uri; a value read from a Parcel is reused as it is.
        if (mSchemeHost == null) {
            mSchemeHost = RouterUtils.schemeHost(getUri());
        }
        return mSchemeHost;
    }

    public boolean isUriEmpty() {
        return Uri.EMPTY.equals(mUri);
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    @NonNull
    public Uri getUri() {
        return mUri;
    }

    public void setUri(@NonNull Uri uri) {
        // A null or empty Uri is reported and ignored, and the previous Uri and cache are kept.
        if (uri == null || Uri.EMPTY.equals(uri)){
            Debugger.fatal("[UriRequest] UriRequest.setUri不应该传入空值");
            return;
        }
        mUri = uri;
        // Cleared so that schemeHost reflects the new Uri.
        mSchemeHost = null;
    }

    public UriRequest skipInterceptors() {
        isSkipInterceptors = true;
        return this;
    }

    public boolean isSkipInterceptors() {
        return isSkipInterceptors;
    }

    public void put(@Nullable String key, @Nullable Object value) {
        BundleUtils.bundlePut(mFields, key, value);
    }

    public <T> UriRequest putField(@NonNull String key, Object val) {
        // Null values are skipped, so putting null never erases an existing field.
        if (val != null) {
            put(key, val);
        }
        return this;
    }

    /**
     * Synchronized so that the contains check and the put happen as one step for concurrent
     * callers of this method.
     */
    public synchronized <T> UriRequest putFieldIfAbsent(@NonNull String key, T val) {
        if (val != null && !mFields.containsKey(key)) {
            put(key, val);
        }
        return this;
    }

    /**
     * 添加Bundle值
     */
    public UriRequest putFields(Bundle bundle) {
        if (bundle != null) {
            // The bundle's values overwrite existing keys.
            mFields.putAll(bundle);
        }
        return this;
    }

    public boolean hasField(@NonNull String key) {
        return mFields.containsKey(key);
    }

    /**
     * Example: a field stored as Long 5L fails the Integer cast in getField, so def is returned
     * rather than 5.
     */
    public int getIntField(@NonNull String key, int def) {
        return getField(Integer.class, key, def);
    }

    public long getLongField(@NonNull String key, long def) {
        return getField(Long.class, key, def);
    }

    public boolean getBooleanField(@NonNull String key, boolean def) {
        return getField(Boolean.class, key, def);
    }

    public String getStringField(@NonNull String key) {
        return getField(String.class, key, null);
    }

    public String getStringField(@NonNull String key, String def) {
        return getField(String.class, key, def);
    }

    public <T> T getField(@NonNull Class<T> clazz, @NonNull String key) {
        return getField(clazz, key, null);
    }

    public <T> T getField(@NonNull Class<T> clazz, @NonNull String key, T def) {
        // Returns def for a missing key, a null value or a value of another class; the wrong-class
        // case is also passed to Debugger.fatal.
        Object obj = mFields.get(key);
        if (obj != null) {
            try {
                return clazz.cast(obj);
            } catch (ClassCastException e) {
                Debugger.fatal(e);
            }
        }
        return def;
    }

    public void start() {
        LRouter.startUri(this);
    }

    @Override
    public String toString() {
        return mUri.toString();
    }

    public String toFullString() {
        // The Uri followed by the Bundle's own toString.
        StringBuilder s = new StringBuilder(mUri.toString());
        s.append(mFields);
        return s.toString();
    }

    public static final Creator<UriRequest> CREATOR = new Creator<UriRequest>() {
        @Override
        public UriRequest createFromParcel(Parcel in) {
            return new UriRequest(in);
        }

        @Override
        public UriRequest[] newArray(int size) {
            return new UriRequest[size];
        }
    };

    private static class RemoteOnCompleteLister extends IOnCompleteListener.Stub {
        /**
         * Lives in the registering process; incoming Binder calls arrive here and are forwarded to
         * the local listener.
         */
        private final OnCompleteListener listener;

        public RemoteOnCompleteLister(@NonNull OnCompleteListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(UriRequest request) throws RemoteException {
            listener.onSuccess(request);
        }

        @Override
        public void onError(UriRequest request, int code) throws RemoteException {
            listener.onError(request, code);
        }
    }

}
