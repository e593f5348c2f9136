package com.garvirio.lrouter.router_api.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * 统一定义router
 *
 */
public class RouterUri implements Parcelable {

    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_VERSION = "version";
    public static final String KEY_METHOD = "method";
    public final static String JAVA = "java";
    public final static String NATIVE = "native";
    public final static String LROUTER_SCHEME = "lrouter";
    public final static String VERSION_HEAD = "HEAD";

    private final Uri mUri;

    public RouterUri(final String uri) {
        // Uri.parse does not validate, so a malformed string still gives an object whose getters
        // may return null.
        mUri = Uri.parse(uri);
    }

    protected RouterUri(@NonNull Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RouterUri(Uri uri) {
        mUri = uri;
    }

    public String getScheme() {
        return mUri.getScheme();
    }

    public boolean isLRouterScheme() {
        return TextUtils.equals(getScheme(), LROUTER_SCHEME);
    }

    public String getRouterType() {
        String type = mUri.getUserInfo();
        if (!TextUtils.isEmpty(type)) {
            if (TextUtils.equals(type, NATIVE)) {
                return NATIVE;
            } else if (TextUtils.equals(type, JAVA)) {
                return JAVA;
            }
        }
        return JAVA;
    }



    public String getPackageName() {
        return getParameter(KEY_PACKAGE_NAME);
    }

    public String getModule() {
        return mUri.getHost();
    }

    public String getVersion() {
        return getParameter(KEY_VERSION);
    }

    public String getMethod() {
        return getParameter(KEY_METHOD);
    }

    public String getParameter(String key) {
        return mUri.getQueryParameter(key);
    }

    public String getRouterPath() {
        return mUri.getPath();
    }

    @Override
    public String toString() {
        return mUri.toString();
    }

    public static final Creator<RouterUri> CREATOR = new Creator<RouterUri>() {
        @Override
        @NonNull
        public RouterUri createFromParcel(@NonNull Parcel in) {
            return new RouterUri(in);
        }

        @Override
        @NonNull
        public RouterUri[] newArray(int size) {
            return new RouterUri[size];
        }
    };

    /**
     * State persists between build calls, including the defaults that build writes into the
     * parameter map.
     */
    public static final class Builder {
        @NonNull
        private Map<String, String> parameters;

        private String scheme;

        private String routerType;

        private String packageName;

        private String module;

        private String path;

        public Builder() {
            this.scheme = LROUTER_SCHEME;
            this.parameters = new HashMap<>();
        }


        /**
         * 协议
         */
        @NonNull
        public Builder setScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        @NonNull
        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        @NonNull
        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        @NonNull
        public Builder setModule(String module) {
            this.module = module;
            return this;
        }

        @NonNull
        public Builder setParameters(String key, String value) {
            parameters.put(key, value);
            return this;
        }

        public Builder setParameters(Map map) {
            parameters.putAll(map);
            return this;
        }

        @NonNull
        public Builder setVersion(String version) {
            parameters.put(KEY_VERSION, version);
            return this;
        }

        @NonNull
        public Builder setMethod(String method) {
            parameters.put(KEY_METHOD, method);
            return this;
        }

        public Builder setRouterType(String type) {
            this.routerType = type;
            return this;
        }

        @NonNull
        public RouterUri build() {
            // Module and path are both required; a null or empty value for either aborts before
            // anything is built.
            if (TextUtils.isEmpty(module) || TextUtils.isEmpty(path)) {
                throw new UnsupportedOperationException("An opaque URI must have a module and key.");
            }
            // Runs before the Uri is assembled because it may add version and packageName entries
            // to the map.
            String parameterStr = decodeParameters();
            Uri uri = new Uri.Builder().scheme(scheme).path(path)
                    .encodedAuthority(routerType == null ? module : routerType + "@" + module)
                    .encodedQuery(parameterStr).build();
            return new RouterUri(uri);
        }

        @NonNull
        private String decodeParameters() {
            // An explicit version from setVersion or setParameters wins. Otherwise HEAD is stored
            // in the map, so it also stays for later builds.
            if (!parameters.containsKey(KEY_VERSION)) {
                parameters.put(KEY_VERSION, VERSION_HEAD);
            }
            // packageName is added only when non-empty, and then overrides any packageName given
            // through setParameters.
            if (!TextUtils.isEmpty(packageName)) {
                parameters.put(KEY_PACKAGE_NAME, packageName);
            }
            StringBuilder builder = new StringBuilder();
            // Pairs follow HashMap order, so query order is not stable. Keys and values are
            // encoded here, because encodedQuery treats them as already encoded.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue()));
            }
            return builder.toString();
        }
    }

}
