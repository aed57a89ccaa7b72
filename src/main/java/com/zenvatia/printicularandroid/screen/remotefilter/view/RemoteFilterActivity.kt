/*
 * Applies a remote AI filter to one line item's photo and lets the user add the result to the
 * cart. Before transforming, the activity uploads the line item's first component image when it is
 * not yet uploaded and then asks the view model for the transform; a missing image or an already
 * uploaded one goes straight to the transform. The view model publishes a State that the
 * composable screen renders: a photo with a loading overlay, an add-to-cart button, an error with
 * retry, or an attempt-limit dialog. The transform is started only on a fresh creation, since the
 * view model keeps its state across recreation.
 */
package com.zenvatia.printicularandroid.screen.remotefilter.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.galvaren.printicularsdk.api.callback.PrinticularUploadCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.remotefilter.model.State
import com.zenvatia.printicularandroid.screen.remotefilter.viewmodel.RemoteFilterViewModel
import com.zenvatia.printicularandroid.util.SharedPreferenceKeys
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The AI filter of one line item: its photo (the line item's first component image) is uploaded,
 * sent to the backend's image transform and the result shown; "Add to cart" puts the filtered
 * photo on the line item. Transforms are limited per time window (remote config).
 */
class RemoteFilterActivity : BaseActivityKotlin() {

    /**
     * The intent extra key and the builder that fills it are kept together so callers always use
     * the same key.
     */
    companion object {
        const val LINE_ITEM_ID = "line_item_id"

        fun getIntent(context: Context, lineItemId: String): Intent =
            Intent(context, RemoteFilterActivity::class.java).putExtra(LINE_ITEM_ID, lineItemId)
    }

    /**
     * The factory receives the line item id, or "" when the extra is missing, along with the
     * maximum number of transforms and the attempt window read from remote config.
     */
    private val viewModel: RemoteFilterViewModel by viewModels {
        RemoteFilterViewModel.provideFactory(
            intent.getStringExtra(LINE_ITEM_ID).orEmpty(),
            getSdk(),
            sPrinticularOrder,
            tracker,
            getSharedPreferences(SharedPreferenceKeys.GENERAL_KEY, Context.MODE_PRIVATE),
            FirebaseSettings.getAiTransformMaxAttempts(this),
            FirebaseSettings.getAiTransformAttemptWindow(this)
        )
    }

    override fun getAnalyticsName(): String = "RemoteFilter"

    override fun onCreate(savedInstanceState: Bundle?) {
        // A false isAppReady returns before the view model is touched or any content is set.
        super.onCreate(savedInstanceState)
        // The base activity has already restarted the app when its data is missing.
        if (!isAppReady) return

        // A restored activity gets the same view model, whose state already holds the earlier
        // result, so the upload and transform start only when savedInstanceState is null.
        if (savedInstanceState == null) uploadPhotoAndTransform()
        setContent {
            // Each new state emitted by the view model recomposes the screen.
            val state by viewModel.state.collectAsState()
            // addImageToCart runs before RESULT_OK is set and the activity finishes, so the caller
            // sees the result after the filtered photo is on the line item; onRetry repeats the
            // whole upload-then-transform path.
            RemoteFilterScreen(
                state = state,
                onAddToCart = {
                    viewModel.addImageToCart()
                    setResult(RESULT_OK)
                    finish()
                },
                onRetry = { uploadPhotoAndTransform() },
                onClose = { finish() }
            )
        }
    }

    /**
     * The transform reads the photo from storage, so the component image is uploaded first when
     * it is not there yet.
     */
    private fun uploadPhotoAndTransform() {
        // Null when the line item is missing or has no component images; then the upload is
        // skipped and the view model handles the transform on its own.
        val componentImage = viewModel.lineItem?.componentImages?.firstOrNull()
        // An already uploaded image goes straight to the transform with no second upload.
        if (componentImage == null || componentImage.isUploaded) {
            viewModel.getAndApplyTransform()
            return
        }
        // The subscription is kept in the base activity's compositeDisposable; the upload runs on
        // the io scheduler and its result is observed on the main thread, where success starts the
        // transform and any error goes to onFailedToUpload.
        compositeDisposable.add(
            getSdk().beginPhotoUploadProcess(
                getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE),
                listOf(componentImage),
                object : PrinticularUploadCallback<List<Image>> {
                    // The callback's progress and outcome methods do nothing; only the stream's
                    // success or error below decides the next step.
                    override fun onProgress(progress: Double?, photoId: String, currentObject: Any) {}
                    override fun onImageFailure(throwable: Throwable) {}
                    override fun onSuccess(result: List<Image>) {}
                    override fun onFailure(error: PrinticularSdkError) {}
                }
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { viewModel.getAndApplyTransform() },
                    { viewModel.onFailedToUpload() }
                )
        )
    }
}

/**
 * Renders one State: the top bar always shows the product name, the photo takes the free space
 * when the state has one, and the controls below depend on the state type.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RemoteFilterScreen(
    state: State,
    onAddToCart: () -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit
) {
    val doublePadding = dimensionResource(R.dimen.double_padding)
    // The when covers every State subtype, so a new subtype fails to compile here until its
    // product name is handled.
    val productName = when (state) {
        is State.Loading -> state.productName
        is State.Error -> state.productName
        is State.ErrorAttemptLimitExceeded -> state.productName
        is State.Idle -> state.productName
    }
    // Keyed on state, so every new state recomputes the flag; a newly arriving
    // ErrorAttemptLimitExceeded shows the dialog again, but since the states are data classes, an
    // equal state keeps the dismissed flag.
    var showAttemptsDialog by remember(state) { mutableStateOf(state is State.ErrorAttemptLimitExceeded) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = productName) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_button))
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(doublePadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(doublePadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Error has no image URL, so it shows no photo box; Loading and
            // ErrorAttemptLimitExceeded show one only when their URL is not null.
            if (state.imageUrl != null) {
                // weight(1f) gives the photo all the height the controls below leave.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = state.imageUrl,
                        contentDescription = productName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                    // The transform's own loading picture is drawn at 150 dp, centred over the
                    // photo, only while loading.
                    if (state is State.Loading && state.loadingImageUrl != null) {
                        AsyncImage(model = state.loadingImageUrl, contentDescription = null, modifier = Modifier.size(150.dp))
                    }
                }
            }
            // Idle is the only state with the add-to-cart button and Error the only one with
            // retry.
            when (state) {
                is State.Loading -> {
                    CircularProgressIndicator(color = colorResource(R.color.colorAccent))
                    Text(text = stringResource(R.string.remote_filter_applying), textAlign = TextAlign.Center)
                }
                is State.Idle -> Button(onClick = onAddToCart, modifier = Modifier.fillMaxWidth()) {
                    Text(text = stringResource(R.string.remote_filter_add_to_cart))
                }
                is State.Error -> {
                    Text(
                        text = stringResource(R.string.remote_filter_error),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                    Button(onClick = onRetry) { Text(text = stringResource(R.string.remote_filter_try_again)) }
                }
                is State.ErrorAttemptLimitExceeded -> if (showAttemptsDialog) {
                    AttemptsExceededDialog(
                        dismissRequest = { showAttemptsDialog = false },
                        onConfirmationRequest = onClose
                    )
                }
            }
        }
    }
}
