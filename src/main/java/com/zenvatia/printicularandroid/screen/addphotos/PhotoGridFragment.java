/*
 * Shows one photo source on the add-photos screen as a horizontal strip of albums above a
 * three-column thumbnail grid, with overlays for progress, retry, sign-in or permission, and no
 * items. The source type arrives in the arguments and picks the source in onCreate. onViewCreated
 * builds the grid and wires clicks, scrolling, pull-to-refresh and the wall-art filter, and
 * onStart loads the device gallery once access is given. Each album to show passes through
 * mAlbumPublishProcessor to showAlbum on the main thread, which loads its photos when needed and
 * hands them to the adapter. Rx subscriptions are held in mCompositeDisposable, and the album list
 * and current album stay in fields across view recreation.
 */
package com.zenvatia.printicularandroid.screen.addphotos;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvatia.photokit.models.Album;
import com.zenvatia.photokit.models.PagedPhotoSource;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.PhotoAlbum;
import com.zenvatia.photokit.models.PhotoSource;
import com.zenvatia.photokit.models.ThumbnailListItemType;
import com.zenvatia.printicularandroid.PrinticularApplication;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface;
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker;
import com.zenvatia.printicularandroid.databinding.FragmentPhotoGridBinding;
import com.zenvatia.printicularandroid.model.CategoryFlow;
import com.zenvatia.printicularandroid.screen.PhotoKitActivity;
import com.zenvatia.printicularandroid.screen.addphotos.viewmodel.AddPhotosViewModel;
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin;
import com.zenvatia.printicularandroid.ui.ItemClickSupport;
import com.zenvatia.printicularandroid.util.GeneralUtils;
import com.zenvatia.printicularandroid.util.PhotoKitUtils;
import com.zenvatia.printicularandroid.util.configuration.LocalConfigurationSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.processors.PublishProcessor;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * One photo source of the add-photos screen: its albums, the photos of the chosen album with a
 * tick on those in the order, and the placeholders for sign-in, retry and "nothing here". This
 * class serves the device gallery itself; network sources use {@link PhotoGridNetAlbumFragment}.
 */
public class PhotoGridFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the source type that onCreate reads back.
     */
    protected static final String KEY_SOURCE_TYPE = "PhotoGridFragment.KEY_SOURCE_TYPE";
    /**
     * Column count used by both the staggered and the plain grid layout managers.
     */
    private static final int COLUMN_COUNT = 3;
    /**
     * How close to the end of a plain grid the last visible cell may come before the next page is
     * fetched.
     */
    private static final int PAGING_THRESHOLD = 10;

    protected EnumSourceType mSourceType;
    protected PhotoSource mSource;
    protected View mBtnLogin;
    /**
     * Albums from the last successful load. It is null until the first load, which lets loadAlbum
     * tell a first load from a return to the screen.
     */
    protected List<Album> mAlbumList;
    protected ThumbnailRvAdapter mThumbnailRvAdapter;
    protected final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Carries each album to show, whether from the album strip, a finished load or a retry, to the
     * one subscriber set up in onViewCreated, which runs showAlbum on the main thread.
     */
    protected final PublishProcessor<Album> mAlbumPublishProcessor = PublishProcessor.create();
    protected SwipeRefreshLayout swipeRefreshLayout;

    private FragmentPhotoGridBinding binding;
    /**
     * Set by showAlbum even when the view is gone, so a later non-refresh loadAlbum reopens this
     * album instead of the first.
     */
    private Album mCurrentAlbum;
    /**
     * True while a page request is in flight. pageIfNeeded starts no other request until doFinally
     * resets it.
     */
    private boolean isPaging;

    public static PhotoGridFragment newInstance(EnumSourceType sourceType) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_SOURCE_TYPE, sourceType);

        PhotoGridFragment fragment = new PhotoGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment was not created through newInstance, so
        // creating it any other way fails here.
        mSourceType = (EnumSourceType) requireArguments().getSerializable(KEY_SOURCE_TYPE);
        mSource = PhotoKitUtils.INSTANCE.getSource(mSourceType);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentPhotoGridBinding.inflate(inflater, container, false);
        swipeRefreshLayout = binding.swipeRefreshLayout;
        mBtnLogin = binding.btnLogin;
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean useStaggeredGrid = LocalConfigurationSettings.INSTANCE.useStaggeredGridVariant(requireContext(), mSourceType);
        // True when the order has no selected product yet or the category flow is the default one.
        // The adapter passes it to each thumbnail's bind.
        boolean isSinglePhotoOrderItem = PrinticularApplication.getPrinticularOrder().getSelectedProduct() == null
                || GeneralUtils.INSTANCE.getSelectedCategoryFlow(requireContext()) == CategoryFlow.DEFAULT;
        mThumbnailRvAdapter = new ThumbnailRvAdapter(
                PrinticularApplication.getPrinticularOrder().getV2OrderItems(), isSinglePhotoOrderItem, useStaggeredGrid);
        RecyclerView rvThumbnails = binding.rvThumbnails;
        // The layout manager must match useStaggeredGrid, because the adapter picks its cell
        // layout from the same flag.
        rvThumbnails.setLayoutManager(useStaggeredGrid
                ? new StaggeredGridLayoutManager(COLUMN_COUNT, StaggeredGridLayoutManager.VERTICAL)
                : new GridLayoutManager(getContext(), COLUMN_COUNT));
        rvThumbnails.setAdapter(mThumbnailRvAdapter);
        // ItemClickSupport reports adapter positions. onThumbnailClick checks them against the
        // current item count before using them.
        ItemClickSupport.addTo(rvThumbnails).setOnItemClickListener((recyclerView, position, v) -> onThumbnailClick(v, position));
        rvThumbnails.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Paging starts when the grid can scroll no further down. On the plain grid it
                // also starts when the last visible cell is within PAGING_THRESHOLD of the end.
                // isNearEnd returns false for the staggered grid, so there only reaching the
                // bottom triggers a page.
                if (!recyclerView.canScrollVertically(1) || isNearEnd(recyclerView)) {
                    pageIfNeeded();
                }
            }
        });

        binding.rvAlbums.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Album strip clicks go through the processor rather than calling showAlbum, so every
        // album switch takes the same main-thread path.
        ItemClickSupport.addTo(binding.rvAlbums).setOnItemClickListener(
                (recyclerView, position, v) -> mAlbumPublishProcessor.onNext(mAlbumList.get(position)));

        // Pull-to-refresh reloads the album list from the source rather than reusing mAlbumList.
        swipeRefreshLayout.setOnRefreshListener(() -> loadAlbum(requireContext(), true));

        // Subscribed once per view. onDestroyView clears the composite, which disposes this
        // subscription while letting the same composite accept new ones when the view is created
        // again.
        mCompositeDisposable.add(mAlbumPublishProcessor
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showAlbum, Timber::e));

        // Only paged sources take the shared screen filter. A filter with neither ratios nor a
        // category name is ignored. Any other value is set on the source and forces a refreshed
        // album load behind the progress overlay.
        if (mSource instanceof PagedPhotoSource) {
            AddPhotosViewModel viewModel = new ViewModelProvider(requireActivity()).get(AddPhotosViewModel.class);
            viewModel.getFilterAsLiveData().observe(getViewLifecycleOwner(), filter -> {
                if (filter.getRatios() == null && filter.getCategoryName() == null) return;
                ((PagedPhotoSource) mSource).setWallArtFilters(filter.getRatios(), filter.getCategoryName());
                showProgress();
                loadAlbum(requireContext(), true);
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sign-in button is rebound on each start to ask for media permissions.
        mBtnLogin.setOnClickListener(v -> requestLocalPermission());
        // Only the device gallery loads here. With access it reuses cached albums (isRefresh
        // false); without access it shows the permission placeholder.
        if (mSourceType == EnumSourceType.LOCAL) {
            if (mSource.isLoggedIn(requireContext())) {
                hideLoginPlaceholder();
                loadAlbum(requireContext(), false);
            } else {
                displayLoginPlaceholder();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear rather than dispose, so the composite stays usable for the next onViewCreated.
        mCompositeDisposable.clear();
    }

    /**
     * Asks for the media permissions; the albums load once they are given.
     */
    private void requestLocalPermission() {
        // When the host is a PhotoKitActivity, a granted result hides the placeholder and reloads
        // the albums from the source. isAdded keeps requireContext from throwing when the answer
        // arrives after the fragment was detached.
        if (getActivity() instanceof PhotoKitActivity) {
            ((PhotoKitActivity) getActivity()).addPermissionResultListener(granted -> {
                if (granted && isAdded()) {
                    hideLoginPlaceholder();
                    loadAlbum(requireContext(), true);
                }
                return kotlin.Unit.INSTANCE;
            });
        }
        // The login call's completion is ignored and any error is only logged; the reload comes
        // from the listener above.
        mCompositeDisposable.add(mSource.login(requireActivity()).subscribe(() -> { }, Timber::e));
    }

    public void onThumbnailClick(View v, int position) {
        // Positions outside the adapter's current range, such as -1, are ignored.
        if (position < 0 || position >= mThumbnailRvAdapter.getItemCount()) {
            return;
        }
        // The leading cell of a LOCAL or GOOGLE_PHOTOS grid asks again for access through the same
        // login path as the placeholder button.
        if (mThumbnailRvAdapter.getItemType(position) == ThumbnailListItemType.SELECT_PERMISSION) {
            requestLocalPermission();
            return;
        }
        // getPhoto subtracts the leading-cell offset, so when a leading cell exists, position 1 is
        // the first photo.
        Photo photo = mThumbnailRvAdapter.getPhoto(position);
        // The choice only reaches a host that is an AddPhotosActivity.
        if (getActivity() instanceof AddPhotosActivity) {
            ((AddPhotosActivity) getActivity()).onPhotoSelected(photo);
        }
    }

    /**
     * Loads the albums (again, when refreshing) and shows the first.
     */
    public void loadAlbum(Context context, boolean isRefresh) {
        // Without refresh and with albums already loaded, nothing is fetched. The current album,
        // or else the first, is shown again. An empty list with no current album shows the
        // no-items text instead.
        if (mAlbumList != null && !isRefresh) {
            if (mCurrentAlbum == null && mAlbumList.isEmpty()) {
                hideProgress();
                showNoItemView();
                return;
            }
            showAlbum(mCurrentAlbum != null ? mCurrentAlbum : mAlbumList.get(0));
            return;
        }
        // A fresh load. On success the refresh spinner stops, the list is cached, the strip is
        // rebuilt and the first album goes through the processor. On failure retry is shown with
        // no album, so retry repeats this whole load.
        showProgress();
        mCompositeDisposable.add(getAlbumObservable(context, isRefresh)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(albums -> {
                    swipeRefreshLayout.setRefreshing(false);
                    mAlbumList = albums;
                    if (albums.isEmpty()) {
                        hideProgress();
                        showNoItemView();
                        return;
                    }
                    hideNoItemText();
                    initRvAlbums();
                    mAlbumPublishProcessor.onNext(albums.get(0));
                    showThumbnails();
                }, e -> {
                    Timber.e(e);
                    swipeRefreshLayout.setRefreshing(false);
                    hideProgress();
                    displayRetryLayout(null);
                    // The failure is reported under the source type, with no page class or error
                    // code.
                    logError("loading_album_failed", "PhotoGridFragment: " + mSourceType, null, null, e.getMessage());
                }));
    }

    /**
     * The albums of the source, the photos of the first one already loaded.
     */
    public Observable<List<Album>> getAlbumObservable(Context context, boolean isRefresh) {
        // When the first album is a PhotoAlbum whose photos are not loaded yet, its photos are
        // fetched before the list is emitted; map drops those photos and passes the same album
        // list on. An empty list, a first album that is not a PhotoAlbum, or one already holding
        // photos passes straight through.
        return mSource.loadAlbums(context)
                .flatMap(albums -> {
                    if (albums.isEmpty() || !(albums.get(0) instanceof PhotoAlbum)
                            || ((PhotoAlbum) albums.get(0)).getInternalPhotos() != null) {
                        return Observable.just(albums);
                    }
                    return mSource.loadPhotos(context, (PhotoAlbum) albums.get(0)).map(photos -> albums);
                });
    }

    private void showAlbum(Album album) {
        // mCurrentAlbum is recorded before the binding check, so the choice survives a destroyed
        // view.
        mCurrentAlbum = album;
        if (binding == null) return;
        // A PhotoAlbum without loaded photos is fetched first. An album that is not a PhotoAlbum
        // is shown as an empty grid.
        List<Photo> photos = album instanceof PhotoAlbum ? ((PhotoAlbum) album).getInternalPhotos() : null;
        if (photos == null && album instanceof PhotoAlbum) {
            showProgress();
            // A failed photo load shows retry for this album, so retry re-emits it through the
            // processor and the photo load runs again.
            mCompositeDisposable.add(mSource.loadPhotos(requireContext(), (PhotoAlbum) album)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showPhotos, e -> {
                        hideProgress();
                        displayRetryLayout(album);
                    }));
            return;
        }
        showPhotos(photos != null ? photos : new ArrayList<>());
    }

    private void showPhotos(List<Photo> photos) {
        hideProgress();
        // The leading cell's text depends on the source: LOCAL asks for more device access, and
        // any other source asks for more Google Photos.
        ThumbnailListItemType leadingItemType = getLeadingItemType();
        mThumbnailRvAdapter.setPhotos(photos, leadingItemType, mSourceType == EnumSourceType.LOCAL
                ? R.string.add_photos_allow_more_access : R.string.add_photos_select_more_google_photos);
        // The count includes the leading cell, so a grid with no photos but a leading cell still
        // has one item and is shown.
        if (mThumbnailRvAdapter.getItemCount() == 0) {
            showNoItemView();
        } else {
            hideNoItemText();
            showThumbnails();
        }
    }

    /**
     * With only some photos shared on Android 14, the grid starts with a cell asking for more; the
     * Google Photos grid starts with one that opens the picker again.
     */
    protected ThumbnailListItemType getLeadingItemType() {
        // UPSIDE_DOWN_CAKE is API 34. Limited access means READ_MEDIA_VISUAL_USER_SELECTED is
        // granted while READ_MEDIA_IMAGES is not. With full access, or below API 34, the gallery
        // gets no leading cell.
        if (mSourceType == EnumSourceType.LOCAL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boolean hasFullAccess = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
            boolean hasLimitedAccess = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasLimitedAccess && !hasFullAccess) {
                return ThumbnailListItemType.SELECT_PERMISSION;
            }
        }
        // A signed-in GOOGLE_PHOTOS source always gets the leading cell; null means a grid of
        // photos only.
        if (mSourceType == EnumSourceType.GOOGLE_PHOTOS && mSource.isLoggedIn(requireContext())) {
            return ThumbnailListItemType.SELECT_PERMISSION;
        }
        return null;
    }

    private boolean isNearEnd(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Example: with 40 items, the grid is near its end once the last visible position is
            // 30 or more.
            return ((GridLayoutManager) layoutManager).findLastVisibleItemPosition() >= mThumbnailRvAdapter.getItemCount() - PAGING_THRESHOLD;
        }
        return false;
    }

    /**
     * Paged sources fetch the next page when the grid nears its end.
     */
    public void pageIfNeeded() {
        // Nothing happens for sources that are not paged, before any album is shown, or while a
        // page is loading. A null page from the source also stops here, without setting isPaging.
        if (isPaging || !(mSource instanceof PagedPhotoSource) || mCurrentAlbum == null) return;
        Observable<List<Photo>> page = ((PagedPhotoSource) mSource).page(requireContext(), mCurrentAlbum);
        if (page == null) return;
        isPaging = true;
        // doFinally resets isPaging after success, error or disposal, so a failed page does not
        // block later paging. The emitted list replaces the adapter's photos through showPhotos.
        mCompositeDisposable.add(page
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> isPaging = false)
                .subscribe(this::showPhotos, Timber::e));
    }

    /**
     * The photos the grid shows now.
     */
    public List<Photo> getLoadedPhotos() {
        // Returns the adapter's own list, not a copy, so changing it alters the grid's data
        // without a redraw. Before the view exists it returns a new empty list.
        return mThumbnailRvAdapter != null ? mThumbnailRvAdapter.getPhotos() : new ArrayList<>();
    }

    /**
     * Redraws the ticks after the order changed.
     */
    public void refreshSelection() {
        if (mThumbnailRvAdapter != null) {
            // A full redraw, since any tick may have changed.
            mThumbnailRvAdapter.notifyDataSetChanged();
        }
    }

    protected void initRvAlbums() {
        binding.rvAlbums.setAdapter(new AlbumRvAdapter(mAlbumList));
        // The album strip is hidden when the source has only one album.
        binding.rvAlbums.setVisibility(mAlbumList.size() > 1 ? View.VISIBLE : View.GONE);
    }

    protected void showThumbnails() {
        hideProgress();
        binding.rvThumbnails.setVisibility(View.VISIBLE);
    }

    protected void hideNoItemText() {
        binding.tvNoItem.setVisibility(View.GONE);
    }

    protected void showNoItemView() {
        binding.tvNoItem.setVisibility(View.VISIBLE);
    }

    protected void displayLoginPlaceholder() {
        // LOCAL gets the media-permission texts and other sources get the sign-in texts. The grid
        // is hidden while the placeholder shows.
        binding.tvLoginMessage.setText(mSourceType == EnumSourceType.LOCAL
                ? R.string.add_photos_permission_message : R.string.add_photos_login_message);
        binding.btnLogin.setText(mSourceType == EnumSourceType.LOCAL
                ? R.string.add_photos_permission_button : R.string.add_photos_login_button);
        binding.llLogin.setVisibility(View.VISIBLE);
        binding.rvThumbnails.setVisibility(View.GONE);
    }

    /**
     * Unlike displayLoginPlaceholder, this leaves the grid's visibility alone and also hides the
     * progress overlay.
     */
    protected void displaySelectGooglePhotosPlaceholder() {
        hideProgress();
        binding.tvLoginMessage.setText(R.string.add_photos_select_google_photos_message);
        binding.btnLogin.setText(R.string.add_photos_select_google_photos_button);
        binding.llLogin.setVisibility(View.VISIBLE);
    }

    protected void hideLoginPlaceholder() {
        binding.llLogin.setVisibility(View.GONE);
    }

    protected void displayRetryLayout(@Nullable Album album) {
        binding.llRetry.setVisibility(View.VISIBLE);
        // Retry with a null album repeats the full album load from the source. With an album, it
        // re-emits that album so showAlbum retries its photos.
        binding.btnRetry.setOnClickListener(v -> {
            binding.llRetry.setVisibility(View.GONE);
            if (album == null) {
                loadAlbum(v.getContext(), true);
            } else {
                mAlbumPublishProcessor.onNext(album);
            }
        });
    }

    protected void showProgress() {
        binding.flProgress.setVisibility(View.VISIBLE);
        // Showing progress also hides the retry layout, so a reload started elsewhere removes a
        // stale retry prompt.
        binding.llRetry.setVisibility(View.GONE);
    }

    protected void hideProgress() {
        binding.flProgress.setVisibility(View.GONE);
    }

    protected boolean isNetworkAvailable() {
        // False when the fragment has no context, for example once detached.
        return getContext() != null && isNetworkAvailable(getContext());
    }

    protected boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // Only the active network is checked; having none counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    protected void logEvent(AnalyticsInterface.Category category, AnalyticsInterface.SubCategory subCategory,
                            String action, String label, Number value) {
        AnalyticsTracker tracker = getTracker();
        // Events are dropped when the host is not a BaseActivityKotlin.
        if (tracker != null) tracker.logEvent(category, subCategory, action, label, value, null);
    }

    protected void logError(String event, String pageGroup, Object pageClass, String errorCode, String errorDescription) {
        AnalyticsTracker tracker = getTracker();
        // Errors are likewise dropped when the host is not a BaseActivityKotlin.
        if (tracker != null) tracker.logError(event, pageGroup, pageClass, errorCode, errorDescription);
    }

    @Nullable
    private AnalyticsTracker getTracker() {
        return getActivity() instanceof BaseActivityKotlin ? ((BaseActivityKotlin) getActivity()).getTracker() : null;
    }
}
