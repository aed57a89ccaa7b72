/*
 * Shows albums and photos from a network photo source in the PhotoGridFragment grid, and handles
 * login, reloads and, for the GOOGLE_PHOTOS source type, a picker session. onStart and onResume
 * choose between a login placeholder, a retry layout and loading albums. The login button starts
 * either the source's own login or, for GOOGLE_PHOTOS, a session whose picker URL opens in a
 * Custom Tab; when that tab returns, the picker status is polled, and a ready result forces an
 * album reload. AlbumObserver receives the loaded albums, replaces mAlbumList (or, for
 * GOOGLE_PHOTOS, merges into it) and publishes the first album. Every subscription made here is
 * added to mCompositeDisposable, and the albumLoading and photoPickerSessionId fields carry state
 * between these callbacks.
 */
package com.zenvatia.printicularandroid.screen.addphotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabsIntent;

import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.zenvatia.photokit.models.Album;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.PhotoAlbum;
import com.zenvatia.photokit.models.ThumbnailListItemType;
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver;
import com.zenvatia.photokit.source.ApiPhotoSource;
import com.zenvatia.photokit.source.V2GooglePhotosSource;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface;
import com.zenvatia.printicularandroid.util.ErrorUtils;
import com.zenvatia.printicularandroid.util.VibrationService;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class PhotoGridNetAlbumFragment extends PhotoGridFragment {
    /**
     * Created in onCreate, before the fragment starts, with the activity's result registry, and
     * added as a lifecycle observer. It is passed to each V2GooglePhotosSource call in this class.
     */
    private GooglePhotosLoginObserver loginObserver;
    /**
     * Set from the second element of the session result in LoginObserver.onNext and cleared when
     * polling completes. While it is non-null, checkGoogleSelectPhotosPlaceholderIfNeeded does not
     * show the select-photos placeholder.
     */
    private String photoPickerSessionId;
    /**
     * Stops a non-refresh loadAlbum from starting while another load is running. It is set before
     * subscribing and cleared in doFinally, which runs on completion, on error and on disposal.
     */
    private boolean albumLoading;

    /**
     * Registered in a field initializer, which runs during construction, before the fragment is
     * created, as the Activity Result API requires. When the picker tab returns, whatever the
     * result code, GOOGLE_PHOTOS polls the picker status for the stored session id. Other source
     * types only swap the placeholder for the progress indicator.
     */
    private final ActivityResultLauncher<Intent> webViewLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        hideLoginPlaceholder();
                        showProgress();
                        if (mSourceType == EnumSourceType.GOOGLE_PHOTOS) {
                            ((V2GooglePhotosSource) mSource)
                                    .getPickerStatus(requireActivity(), photoPickerSessionId, loginObserver)
                                    .subscribe(new PollObserver());
                        }
                    });

    /**
     * The source type goes into the arguments bundle, so it is kept when the fragment is
     * recreated.
     */
    public static PhotoGridNetAlbumFragment newInstance(EnumSourceType sourceType) {
        Bundle args = new Bundle();
        args.putSerializable("PhotoGridFragment.KEY_SOURCE_TYPE", sourceType);

        PhotoGridNetAlbumFragment fragment = new PhotoGridNetAlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginObserver = new GooglePhotosLoginObserver(requireActivity().getActivityResultRegistry());
        getLifecycle().addObserver(loginObserver);
    }

    @Override
    public void onStart() {
        super.onStart();
        checkLoginAndDisplayPlaceholderIfNeeded();

        // The listener is set again on every start. It points at startLogin, which the select-more
        // grid item also calls.
        mBtnLogin.setOnClickListener(this::startLogin);
    }

    private void startLogin(View v) {
        VibrationService.INSTANCE.vibrateIfRequired(requireContext(), "2");
        // Without a network, only a snackbar is shown and nothing is subscribed.
        if (isNetworkAvailable(v.getContext())) {
            logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.SOCIAL,
                    "social_login_start",
                    mSource.getSourceType().toString().toLowerCase(),
                    null);
            // GOOGLE_PHOTOS does not log in directly: it creates a picker session, and
            // LoginObserver opens its URL. Other sources log in and then load albums, and that
            // load is skipped if albums are already shown.
            if (mSourceType == EnumSourceType.GOOGLE_PHOTOS) {
                ((V2GooglePhotosSource) mSource)
                        .createSession(requireActivity(), loginObserver)
                        .subscribe(new LoginObserver());
            } else {
                // Login errors on this path are only logged.
                mCompositeDisposable.add(mSource.login(getActivity()).subscribe(() -> loadAlbum(v.getContext(), false), Timber::e));
            }
        } else {
            ErrorUtils.INSTANCE.displaySnackBar(v, R.string.ncd_title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs in both onStart and onResume, so the check repeats each time the fragment returns
        // to the foreground. The guard in loadAlbum stops a repeat from starting a second load.
        checkLoginAndDisplayPlaceholderIfNeeded();
    }

    /**
     * LOCAL sources need no login and are skipped. When online and logged in, albums already
     * loaded only trigger the select-photos check; otherwise a first load starts. When offline or
     * logged out, API-backed sources show a retry layout (with the first album, if any) and other
     * sources show the login placeholder.
     */
    private void checkLoginAndDisplayPlaceholderIfNeeded() {
        if (mSourceType == EnumSourceType.LOCAL) {
            return;
        }
        if (isNetworkAvailable() && mSource.isLoggedIn(getContext())) {
            hideLoginPlaceholder();

            if (mAlbumList != null && !mAlbumList.isEmpty()) {
                checkGoogleSelectPhotosPlaceholderIfNeeded();
            } else {
                showProgress();
                loadAlbum(getContext(), false);
            }
        } else {
            if (mSource instanceof ApiPhotoSource) {
                if (mAlbumList != null && !mAlbumList.isEmpty()) {
                    displayRetryLayout(mAlbumList.get(0));
                } else {
                    displayRetryLayout(null);
                }
                hideProgress();
            } else {
                displayLoginPlaceholder();
            }
        }
    }

    /**
     * All three conditions must hold: the source is GOOGLE_PHOTOS, no picker session is in
     * progress, and the grid is empty. Otherwise the current view is left as it is.
     */
    public void checkGoogleSelectPhotosPlaceholderIfNeeded() {
        if (mSourceType == EnumSourceType.GOOGLE_PHOTOS
                && photoPickerSessionId == null
                && mThumbnailRvAdapter.getItemCount() == 0) {
            displaySelectGooglePhotosPlaceholder();
        }
    }

    @Override
    public void onThumbnailClick(View v, int position) {
        // Ignores positions outside the grid, such as -1 from a row that is being removed.
        if (position < 0 || position >= mThumbnailRvAdapter.getItemCount()) {
            return;
        }
        // The permission item runs startLogin again, which for GOOGLE_PHOTOS creates a new picker
        // session so more photos can be added.
        if (mThumbnailRvAdapter.getItemType(position) == ThumbnailListItemType.SELECT_PERMISSION) {
            logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.NAVIGATION,
                    "tap_select_more_google_photos_button",
                    null,
                    null);
            startLogin(v);
        } else {
            super.onThumbnailClick(v, position);
        }
    }

    @Override
    public void loadAlbum(Context context, boolean isRefresh) {
        // Without isRefresh, the call is ignored when albums are already shown or a load is
        // running; isRefresh skips both checks.
        if (((mAlbumList != null && !mAlbumList.isEmpty()) || albumLoading) && !isRefresh) return;
        albumLoading = true;

        // retry(3) resubscribes up to three more times, so a source that always fails is tried
        // four times before AlbumObserver.onError runs. Results arrive on the main thread.
        getAlbumObservable(context, isRefresh)
                .retry(3)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> albumLoading = false)
                .doOnError(Throwable::printStackTrace)
                .subscribe(new AlbumObserver());
    }

    private final class AlbumObserver implements Observer<List<Album>> {

        @Override
        public void onSubscribe(Disposable d) {
            mCompositeDisposable.add(d);
        }

        @Override
        public void onNext(List<Album> albums) {
            // For GOOGLE_PHOTOS with albums already shown, the photos of the first loaded album
            // are appended to the first shown album instead of replacing the list, so picks from
            // successive picker sessions add up. This needs both lists to hold a PhotoAlbum at
            // index 0 and the loaded list to be non-empty.
            if (mSourceType == EnumSourceType.GOOGLE_PHOTOS && mAlbumList != null && !mAlbumList.isEmpty()) {
                PhotoAlbum shownAlbum = (PhotoAlbum) mAlbumList.get(0);
                PhotoAlbum loadedAlbum = (PhotoAlbum) albums.get(0);

                if (loadedAlbum.getInternalPhotos() != null) {
                    for (Photo p : loadedAlbum.getInternalPhotos()) {
                        shownAlbum.addPhoto(p);
                    }
                }
            } else {
                mAlbumList = albums;
            }

            // Only the first album is published to mAlbumPublishProcessor. An empty result shows
            // the no-items view and logs a debug event.
            if (mAlbumList != null && !mAlbumList.isEmpty()) {
                hideLoginPlaceholder();
                hideNoItemText();
                mAlbumPublishProcessor.onNext(mAlbumList.get(0));
                initRvAlbums();
                showThumbnails();
            } else {
                hideLoginPlaceholder();
                hideProgress();
                showNoItemView();
                logEvent(
                        AnalyticsInterface.Category.DEBUG,
                        AnalyticsInterface.SubCategory.INFO,
                        "no_albums_found",
                        "PhotoGridNetAlbumFragment: " + mSourceType.toString(),
                        null);
            }
        }

        /**
         * The UI work runs only while an activity is attached. A GOOGLE_PHOTOS error with code
         * "401" logs the source out instead of showing a snackbar, and any other error shows its
         * message. The login placeholder is shown in both cases.
         */
        @Override
        public void onError(Throwable e) {
            Timber.e(e);

            Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(
                        () -> {
                            hideProgress();
                            displayLoginPlaceholder();

                            if (mSourceType == EnumSourceType.GOOGLE_PHOTOS
                                    && e instanceof PrinticularSdkError
                                    && Objects.equals(((PrinticularSdkError) e).getCode(), "401")) {
                                mSource.logOut(activity);
                            } else {
                                ErrorUtils.INSTANCE.displaySnackBar(
                                        getContext(), mBtnLogin, e.getMessage());
                            }
                            logError(
                                    "loading_album_failed",
                                    "PhotoGridNetAlbumFragment: " + mSourceType.toString(),
                                    null,
                                    null,
                                    e.getMessage());
                        });
            }
        }

        @Override
        public void onComplete() {
            // Stops the refresh spinner only for sources other than GOOGLE_PHOTOS.
            if (swipeRefreshLayout.isRefreshing() && mSourceType != EnumSourceType.GOOGLE_PHOTOS) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private final class PollObserver implements Observer<Boolean> {

        @Override
        public void onSubscribe(Disposable d) {
            mCompositeDisposable.add(d);
        }

        /**
         * A ready session forces a reload even when albums are already shown, and AlbumObserver
         * then merges the new photos. A not-ready result on an empty grid shows the select-photos
         * placeholder again.
         */
        @Override
        public void onNext(Boolean ready) {
            if (ready) {
                Context context = getContext();
                if (context != null) {
                    loadAlbum(context, true);
                }
            } else {
                if (mThumbnailRvAdapter.getItemCount() == 0) {
                    displaySelectGooglePhotosPlaceholder();
                }
            }
        }

        /**
         * The error is always logged, but the UI update needs an attached activity. Because RxJava
         * does not call onComplete after onError, a failed poll keeps the session id.
         */
        @Override
        public void onError(Throwable e) {
            Timber.e(e);
            String error = e.getMessage();
            Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(
                        () -> {
                            hideProgress();
                            displaySelectGooglePhotosPlaceholder();
                            ErrorUtils.INSTANCE.displaySnackBar(getContext(), mBtnLogin, error);
                        });
            }
            logError(
                    "polling_google_picker_failed",
                    "PhotoGridNetAlbumFragment: " + mSourceType.toString(),
                    null,
                    null,
                    error);
        }

        /**
         * Clearing the session id lets checkGoogleSelectPhotosPlaceholderIfNeeded show the
         * placeholder again on an empty grid.
         */
        @Override
        public void onComplete() {
            photoPickerSessionId = null;
        }
    }

    /**
     * Opens the picker URL in a Custom Tab through webViewLauncher, so when the tab returns, the
     * status poll registered in that launcher runs.
     */
    private void showWebView(String pickerUrl) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setData(Uri.parse(pickerUrl));
        webViewLauncher.launch(customTabsIntent.intent);
    }

    private final class LoginObserver implements Observer<List<String>> {

        @Override
        public void onSubscribe(Disposable d) {
            mCompositeDisposable.add(d);
            hideLoginPlaceholder();
            showProgress();
        }

        /**
         * Expects the URL at index 0 and the session id at index 1. The tab is launched before the
         * id is stored; the id is read only when the tab returns, in the launcher's callback.
         */
        @Override
        public void onNext(List<String> urlAndSessionId) {
            String url = urlAndSessionId.get(0);
            String sessionId = urlAndSessionId.get(1);

            showWebView(url);
            photoPickerSessionId = sessionId;
        }

        /**
         * The load here is not a refresh, so it does nothing if albums are already shown or a load
         * is running.
         */
        @Override
        public void onComplete() {
            logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.SOCIAL,
                    "social_login_succeed",
                    mSource.getSourceType().toString().toLowerCase(),
                    null);
            Context context = getContext();
            if (context != null) {
                loadAlbum(context, false);
            }
        }

        /**
         * Logs the failure event first. As in the other observers, the UI part runs only while an
         * activity is attached, while the error log is always written.
         */
        @Override
        public void onError(Throwable e) {
            logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.SOCIAL,
                    "social_login_fail",
                    mSource.getSourceType().toString().toLowerCase(),
                    null);
            Timber.e(e);
            String error = e.getMessage();
            Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(
                        () -> {
                            hideProgress();
                            displayLoginPlaceholder();
                            ErrorUtils.INSTANCE.displaySnackBar(getContext(), mBtnLogin, error);
                        });
            }
            logError(
                    "photokit_login_failed",
                    "PhotoGridNetAlbumFragment: " + mSourceType.toString(),
                    null,
                    null,
                    error);
        }
    }
}
