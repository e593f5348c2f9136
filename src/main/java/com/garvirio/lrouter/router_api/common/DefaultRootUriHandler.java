package com.garvirio.lrouter.router_api.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.garvirio.lrouter.router_api.core.uri.RootUriHandler;
import com.garvirio.lrouter.router_api.core.uri.UriRequest;
import com.garvirio.lrouter.router_api.core.uri.UriResult;
import com.garvirio.lrouter.router_api.util.Debugger;

/**
 * Opens a URI as an ACTION_VIEW intent for an activity of the app's package, the request's fields
 * as extras.
 */
public class DefaultRootUriHandler extends RootUriHandler {

    private final Context mContext;

    public DefaultRootUriHandler(Context context) {
        mContext = context;
    }

    /**
     * CODE_SUCCESS once the activity is started, CODE_NOT_FOUND when no activity takes the intent.
     */
    @Override
    protected int handle(@NonNull UriRequest request) {
        Context context = request.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUri());
        // Keeps the intent to activities of mContext's package, not the package of the request's
        // context.
        intent.setPackage(mContext.getPackageName());
        intent.putExtras(request.getFields());
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, else startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Only ActivityNotFoundException becomes a result code; anything else startActivity throws
        // propagates.
        try {
            context.startActivity(intent);
            return UriResult.CODE_SUCCESS;
        } catch (ActivityNotFoundException e) {
            Debugger.e("[DefaultRootUriHandler] no activity for %s", request);
            return UriResult.CODE_NOT_FOUND;
        }
    }
}
