/*
 * Holds this process's routing state as a singleton that can also travel between processes as a
 * Parcelable. The state is the registered route paths, the local RouterImpl binder, the package
 * name and an Intent aimed at RouterService in that package. writeToParcel and the Parcel
 * constructor must keep one field order: binder, package name, path list, intent. The shell and
 * dump setters act only when the binder is a RouterImpl, which a copy read in another process will
 * not hold.
 */
package com.garvirio.lrouter.router_api.core;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvirio.lrouter.router_api.interfaces.IDumpSys;
import com.garvirio.lrouter.router_api.os.RShellCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册成功的所有路由
 */
public class RouterMap implements Parcelable {

    @NonNull
    public static RouterMap getInstance() {
        return INSTANCE;
    }

    @NonNull
    private static final RouterMap INSTANCE = new RouterMap();

    /**
     * 已注册的路由路径
     */
    @NonNull
    private final List<String> mServicePathList = new ArrayList<>();

    /**
     * The singleton builds its RouterImpl here, so the object that answers remote routing calls
     * exists once the class is loaded.
     */
    private final IBinder mBinder;

    private RouterMap() {
        //单例
        mBinder = new RouterImpl();
    }

    @Override
    public String toString() {
        return "RouterMap{" +
                "mServicePathList=" + mServicePathList +
                ", mBinder=" + mBinder +
                ", mCurPackageName='" + mCurPackageName + '\'' +
                ", mStartRouterService=" + mStartRouterService +
                '}';
    }

    public boolean isEmpty() {
        return mServicePathList.isEmpty();
    }

    public void putRouter(@NonNull String routerPath) {
        // Duplicate paths are skipped, so each path appears once; both this check and containsKey
        // scan the list linearly.
        if (mServicePathList.contains(routerPath))
            return;
        mServicePathList.add(routerPath);
    }

    public boolean containsKey(@NonNull String routerKey) {
        return mServicePathList.contains(routerKey);
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public Intent getStartRouterService() {
        return mStartRouterService;
    }

    private String mCurPackageName;

    @Nullable
    private Intent mStartRouterService;

    public void setPackageName(String packageName) {
        mCurPackageName = packageName;
        // Each call replaces the Intent with a new one that targets RouterService by class name in
        // the given package; until the first call, getStartRouterService returns null.
        mStartRouterService = new Intent();
        mStartRouterService.setClassName(mCurPackageName, RouterService.class.getName());
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, and readStringList fills the
     * list, which is still empty at this point.
     */
    protected RouterMap(@NonNull Parcel in) {
        mBinder = in.readStrongBinder();
        mCurPackageName = in.readString();
        in.readStringList(mServicePathList);
        mStartRouterService = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Creator<RouterMap> CREATOR = new Creator<RouterMap>() {
        @NonNull
        @Override
        public RouterMap createFromParcel(@NonNull Parcel in) {
            return new RouterMap(in);
        }

        @NonNull
        @Override
        public RouterMap[] newArray(int size) {
            return new RouterMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeStrongBinder(mBinder);
        dest.writeString(mCurPackageName);
        dest.writeStringList(mServicePathList);
        dest.writeParcelable(mStartRouterService, flags);
    }

    public void setShellCommand(RShellCommand shellCommand) {
        if (mBinder instanceof RouterImpl) {
            ((RouterImpl) mBinder).setShellCommand(shellCommand);
        }
    }

    public void setIDumpSys(IDumpSys dumpSys) {
        if (mBinder instanceof RouterImpl) {
            ((RouterImpl) mBinder).setIDumpSys(dumpSys);
        }
    }
}
