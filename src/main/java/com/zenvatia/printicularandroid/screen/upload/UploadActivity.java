/*
 * Shows upload progress for the current order and finishes with RESULT_OK or RESULT_CANCELED
 * depending on the outcome. onStart finishes at once when all renders and images are ready.
 * Otherwise it observes WorkManager jobs tagged RenderWorker, clears each finished job's id from
 * its line item, and starts the background upload once rendering is over. observeUpload then
 * watches the unique upload work. Progress drives the bar, the percentage text and the thumbnail
 * scroll; success leads to a final per-item check, and failure to a non-cancelable retry dialog.
 * Two flags stop either LiveData observer from being registered twice across repeated onStart
 * calls.
 */
package com.zenvatia.printicularandroid.screen.upload;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface;
import com.zenvatia.printicularandroid.databinding.ActivityUploadBinding;
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem;
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem;
import com.zenvatia.printicularandroid.model.v2.V2LineItem;
import com.zenvatia.printicularandroid.model.v2.V2OrderItem;
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin;
import com.zenvatia.printicularandroid.service.workmanger.UploadWorker;
import com.zenvatia.printicularandroid.ui.CenterLayoutManager;
import com.zenvatia.printicularandroid.util.ScreenUtils;
import com.zenvatia.printicularandroid.util.UploadUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class UploadActivity extends BaseActivityKotlin {

    /**
     * Status code passed to onUploadFailed when the upload work was cancelled; it also serves as a
     * case label there.
     */
    private static final String ERR_UPLOAD_WORK_CANCELLED = "9000";
    /**
     * Scale factor from uploaded-item counts to bar units. For example, with 8 uploadables the max
     * is 80000, and a progress of 3 sets 30000, which is three eighths of the bar.
     */
    private static final int PROGRESS_UNIT = 10000;
    TextView mTvUploading;
    TextView mTvProgress;
    ProgressBar   mProgressBar;
    RecyclerView mRvPhotos;
    private MaterialDialog mErrorDialog;
    /**
     * Set when showing the dialog threw BadTokenException; onResume retries the dialog while it is
     * true.
     */
    private boolean pendingErrorDialog = false;
    /**
     * Sum of uploadable items over all order items; it is the denominator for the percentage and
     * the base of the bar maximum.
     */
    private int totalCount = 0;
    /**
     * Both observers are bound to this activity's lifecycle, and these flags stop a second
     * registration when onStart runs again.
     */
    private boolean mRenderObserved = false;
    private boolean mUploadObserved = false;

    private ActivityUploadBinding binding;

    private void initUI() {

        mTvUploading = binding.tvUploading;
        mTvProgress = binding.tvProgress;
        mProgressBar = binding.progressBar;
        mRvPhotos = binding.rvPhotos;

        ArrayList<Photo> photos = new ArrayList<>();
        // Thumbnails come from the original photo of each photo-first item, and from every photo
        // of every line item of a product-first item; other item types add nothing. This list is
        // built separately from totalCount, which comes from UploadUtils.
        for (V2OrderItem item : sPrinticularOrder.getV2OrderItems()) {
            if (item instanceof PhotoFirstOrderItem) {
                photos.add(((PhotoFirstOrderItem) item).getOriginalPhoto());
            } else if (item instanceof ProductFirstOrderItem) {
                for (V2LineItem v2LineItem : item.getLineItems()) {
                    photos.addAll(v2LineItem.getPhotos());
                }
            }
        }


        for (V2OrderItem item : sPrinticularOrder.getV2OrderItems()) {
            totalCount += UploadUtils.INSTANCE.getTotalUploadables(item).size();
        }
        // The bar stays indeterminate until the first positive progress report reaches
        // updateCount.
        mProgressBar.setIndeterminate(true);
        mProgressBar.setMax(totalCount * PROGRESS_UNIT);

        UploadPhotoRvAdapter adapter = new UploadPhotoRvAdapter(photos);
        mRvPhotos.setAdapter(adapter);

        mRvPhotos.setLayoutManager(new CenterLayoutManager(this, RecyclerView.HORIZONTAL, false, ScreenUtils.INSTANCE.getScreenDimensionsInPixels(this).x, Math.round(getResources().getDimension(R.dimen.upload_photo_item_size))));
        mRvPhotos.setHasFixedSize(true);
        // Consuming every touch leaves the strip moved only by smoothScrollToPosition in
        // updateCount.
        mRvPhotos.setOnTouchListener((v, event) -> {
            // Disable scrolling.
            return true;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is inflated before the readiness check. When the app is not ready, onCreate
        // returns without setting the content view, building the dialog or running initUI, so
        // mErrorDialog stays null.
        binding = ActivityUploadBinding.inflate(getLayoutInflater());
        if (!isAppReady()) {
            return;
        }
        setContentView(binding.getRoot());

        // Non-cancelable, so the only way out is OK, which finishes with RESULT_CANCELED to the
        // caller.
        mErrorDialog = new MaterialDialog.Builder(this)
                .title(R.string.please_try_again)
                .positiveText(R.string.btn_ok)
                .onPositive((dialog, which) -> goToPlaceOrderActivity(false))
                .cancelable(false)
                .build();

        initUI();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Nothing is left to render or upload, so this reports success and finishes without
        // observing any work.
        if (UploadUtils.INSTANCE.isImageRendersComplete(sPrinticularOrder) && UploadUtils.INSTANCE.isImageReady(sPrinticularOrder)) {
             goToPlaceOrderActivity(true);
             return;
        }

        if (mRenderObserved) {
            return;
        }
        mRenderObserved = true;
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        // Each emission is a full snapshot of the states of every work item tagged RenderWorker.
        LiveData<List<WorkInfo>> renderWorkInfos = workManager.getWorkInfosByTagLiveData("RenderWorker");
        renderWorkInfos.observe(UploadActivity.this, workInfos -> {
            // With no render work at all nothing blocks the upload, so it starts immediately. KEEP
            // leaves an already enqueued unique upload in place rather than replacing it.
            if (workInfos.isEmpty()) {
                UploadWorker.Companion.startBackgroundUpload(getApplicationContext(), ExistingWorkPolicy.KEEP);
                observeUpload();
                return;
            } else {
                for (WorkInfo workInfo : workInfos) {
                    // Matches the work UUID to the line item that recorded it. The result is null
                    // when no line item holds that id, for example after an earlier emission
                    // already cleared it.
                    V2LineItem renderingWorkItem = findLineItem(workInfo.getId().toString());

                    switch (workInfo.getState()) {
                        case FAILED:
                        case CANCELLED:
                            // the rendering work is cancelled or failed, revert to make the status to null
                            Timber.d("Render Worker failed with UUID: " + workInfo.getId());
                            if (renderingWorkItem != null) {
                                renderingWorkItem.setRenderingWorkId(null);
                            }
                        // Also reached by FAILED and CANCELLED, which have no break. Their ids are
                        // cleared again here, and a single such entry can also start the upload.
                        case SUCCEEDED:
                            // rendering is finished, start uploading
                            Timber.d("Render Worker finished with UUID: " + workInfo.getId());
                            if (renderingWorkItem != null) {
                                renderingWorkItem.setRenderingWorkId(null);
                            }
                            // With a single render job, reaching this branch means it is no longer
                            // pending, so the upload starts.
                            if (workInfos.size() == 1) {
                                // last renderWorker
                                UploadWorker.Companion.startBackgroundUpload(getApplicationContext(), ExistingWorkPolicy.KEEP);
                                observeUpload();
                            }
                            break;
                        case RUNNING:
                            // rendering is running, wait
                            break;
                        default:
                            // this render worker has not started yet, wait
                            break;
                    }
                }
            }
            // Checked after the loop on every non-empty emission. KEEP and the observer flag make
            // repeated starts here harmless.
            if (UploadUtils.INSTANCE.isImageRendersComplete(sPrinticularOrder)) {
                UploadWorker.Companion.startBackgroundUpload(getApplicationContext(), ExistingWorkPolicy.KEEP);
                observeUpload();
            }
        });

    }


    /**
     * Linear scan over all line items of the shared order; it returns the first whose rendering
     * work id equals the given UUID string.
     */
    private V2LineItem findLineItem(String workId) {
        for (V2LineItem v2LineItem : sPrinticularOrder.getAllV2LineItems()) {
            String renderingWorkId = v2LineItem.getRenderingWorkId();
            if (renderingWorkId != null && renderingWorkId.equals(workId)) {
                return v2LineItem;
            }
        }
        return null;
    }

    private void observeUpload() {
        if (mUploadObserved) {
            return;
        }
        mUploadObserved = true;
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        // Only the first WorkInfo of the unique upload work is read.
        LiveData<List<WorkInfo>> listLiveData = workManager.getWorkInfosForUniqueWorkLiveData("unique_work_name_upload");
        listLiveData.observe(UploadActivity.this, workInfos -> {
            Timber.i("Work Info Count: " + workInfos.size());
            getTracker().logEvent(AnalyticsInterface.Category.DEBUG, AnalyticsInterface.SubCategory.INFO, "upload_work_info_count", "Internal logging for the count of work info", workInfos.size(), null);
            if (!workInfos.isEmpty()) {
                WorkInfo workInfo = workInfos.get(0);

                Timber.i("Work State: " + workInfo.getState().name());
                switch (workInfo.getState()) {
                    case FAILED:
                        // A missing error code reads as 0 and becomes "0", which no specific case
                        // matches, so the default branch logs it; the message may be null.
                        int errCode = workInfo.getOutputData().getInt("error_code", 0);
                        String errorMsg = workInfo.getOutputData().getString("error_message");
                        onFailure(Integer.toString(errCode), errorMsg);
                        break;
                    case CANCELLED:
                        onFailure(ERR_UPLOAD_WORK_CANCELLED, getString(R.string.error_general));
                        break;
                    case SUCCEEDED:
                        onSuccess();
                        break;
                    case RUNNING:
                        int progress = workInfo.getProgress().getInt("upload_progress", 0);
                        // Zero progress is ignored, so the bar stays indeterminate until an item
                        // has been uploaded.
                        if (progress > 0) {
                            updateCount(progress);
                        }
                        break;
                    default:
                        // for enqueued, blocked, etc.
                        break;
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingErrorDialog) {
            showError();
        }
    }

    private void onSuccess() {
        Timber.i("Upload Successfully");
        checkUploadFinish();
    }

    private void onFailure(String statusCode, String message) {
        Timber.e("Upload Failed");
        onUploadFailed(statusCode, message);
    }

    private void onUploadFailed(String statusCode, String message) {
        // The dialog is shown first; the switch only picks the analytics event name for the code,
        // and unknown codes go to the default event.
        showError();
        switch (statusCode) {
            case "7001": {
                getTracker().logError("aws_upload_exception", null /*Action*/, null /*Omniture action*/, statusCode, message);
                break;
            }
            case "7020": {
                getTracker().logError("failed_to_upload_file_not_exists", null /*Action*/, null /*Omniture action*/, statusCode, message);
                break;
            }
            case "7000": {
                getTracker().logError("failed_to_upload_local_image", null /*Action*/, null /*Omniture action*/, statusCode, message);
                break;
            }
            case "8000": {
                getTracker().logError("failed_to_upload_multiple_error", "Multiple errors occurred, check background_upload_failed for details", null /*Omniture action*/, statusCode, message);
                break;
            }
            case "7002": {
                getTracker().logError("aws_upload_waiting_for_network", null /*Action*/, null /*Omniture action*/, statusCode, message);
                break;
            }
            case ERR_UPLOAD_WORK_CANCELLED: {
                getTracker().logError("upload_work_cancelled", "Upload work is cancelled", null /*Omniture action*/, statusCode, message);
                break;
            }
            default: {
                getTracker().logError("failed_to_upload_an_image", null /*Action*/, null /*Omniture action*/, statusCode, message);
                break;
            }
        }
    }

    private void showError() {
        try {
            // A dialog already on screen is left alone. If the window token is invalid, show
            // throws BadTokenException and the flag makes onResume try again.
            if (mErrorDialog != null && !mErrorDialog.isShowing()) {
                mErrorDialog.setContent(getString(R.string.error_upload_failed));
                mErrorDialog.show();
                pendingErrorDialog = false;
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            pendingErrorDialog = true;
        }
    }

    private void checkUploadFinish() {
        // Work success alone is not enough: every order item must have no unuploaded photos.
        // Otherwise the error dialog is shown, an error is logged and the activity stays open.
        for (V2OrderItem v2OrderItem : sPrinticularOrder.getV2OrderItems()) {
            if (!UploadUtils.INSTANCE.getUnuploadedPhotosInOrderItem(v2OrderItem).isEmpty()) {
                // Failed to check if we are done because some still aren't uploaded...
                showError();
                getTracker().logError("photos_not_ready_after_upload", "Photos are not ready after successfully upload", null /*Omniture action*/, null, null);
                return;
            }
        }
        goToPlaceOrderActivity(true);
    }

    @Override
    public void onBackPressed() {
        // Disable back pressed.
    }

    @Override
    protected void revertToFirstScreen() {
        // Disable back pressed.
    }

    private void updateCount(int progress) {
        if (mProgressBar != null) {
            mProgressBar.setIndeterminate(false);
            // The bar value is the completed count times PROGRESS_UNIT, matching the maximum set
            // in initUI.
            mProgressBar.setProgress(progress * PROGRESS_UNIT);

            // Rounded percentage of completed items; for example, 3 of 8 gives 37.5, which rounds
            // to 38.
            int percent = Math.round(progress * 100f / totalCount);
            String text = String.format(getResources().getString(R.string.uploading_activity_progress), percent);
            mTvUploading.setText(text);

            // The thumbnail strip scrolls to the position equal to the completed count.
            mRvPhotos.smoothScrollToPosition(progress);

        }
    }

    /**
     * Only sets the result for the calling activity and finishes; the caller decides what follows.
     */
    private void goToPlaceOrderActivity(boolean isUploadSuccessful) {
        if (isUploadSuccessful) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();

    }

    @Override
    public String getAnalyticsName() {
        return "UploadScreen";
    }

}
