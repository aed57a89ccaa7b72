package com.zenvatia.photokit.models;

import android.app.Activity;
import android.content.Context;

import com.galvaren.core.models.SourceTypeEnum;

import io.reactivex.Completable;

/**
 * A place photos come from that the user may have to sign in to (device gallery, Google Photos,
 * designer templates).
 */
public interface Source {
    SourceTypeEnum getSourceType();

    boolean isLoggedIn(Context context);

    Completable login(Activity presentingActivity);

    void logOut(Context context);
}
