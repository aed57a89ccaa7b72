/*
 * Loads product templates of one group type from the SDK and serves them as pages of photos for a
 * Paging source. loadSingle runs the suspend call in the given scope and wraps it in an RxJava
 * Single on the io scheduler. toLoadResults then turns each template into at most one photo and
 * takes the previous and next page keys from the response links. Every photo it returns is also
 * added to the shared "All" album in albumMap, which getLoadedAlbums exposes. Log-in and log-out
 * complete at once, and the source always reports itself as logged in.
 */
package com.zenvatia.photokit.source.v2source

import android.net.Uri
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.Links
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.PagedProductTemplateResponse
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Album
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoAlbum
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class V2ApiPhotoSource(
    val sdk: PrinticularSDK,
    val prefix: String,
    val groupType: String,
    val scope: CoroutineScope
) : V2PagedPhotoSource() {

    /**
     * Starts with only "All"; every successful load adds its photos to that album.
     */
    private val albumMap: MutableMap<String, PhotoAlbum> = mutableMapOf(
        "All" to PhotoAlbum("All", "All")
    )

    override fun getSourceType(): SourceTypeEnum {
        return SourceTypeEnum.API_PHOTO
    }

    override fun getLoadedAlbums(): List<Album> {
        return this.albumMap.values.toList()
    }

    override fun loadSingle(params: LoadParams<Int>): Single<LoadResult<Int, Photo>> {
        // A null key means the first load, so it starts at page 0; key 2 asks for offset 200.
        val offset = params.key ?: 0
        val loadSingle = Single.create<PagedProductTemplateResponse> { emitter ->
            this.scope.launch {
                // Pages hold 100 templates; the key counts pages. A failure goes to the Single, so
                // onErrorReturn turns it into an error page.
                try {
                    val response = sdk.getTemplates(groupType, null, null, null, null, null, null, null, 100, offset * 100)
                    emitter.onSuccess(response)
                } catch (e: Exception) {
                    emitter.tryOnError(e)
                }
            }
        }
            .subscribeOn(Schedulers.io())

        return loadSingle
            .map(::toLoadResults)
            .onErrorReturn {
                it.printStackTrace()
                PagingSource.LoadResult.Error(it)
            }
    }

    private fun toLoadResults(response: PagedProductTemplateResponse): PagingSource.LoadResult<Int, Photo> {
        // If "All" were missing, the check below would drop every photo and return an empty page.
        val album = this.albumMap["All"]
        val photos = mutableListOf<Photo>()

        response.productTemplateList?.forEach { productTemplate ->
            val photo = productTemplateToPhoto(productTemplate)
            if (photo != null && album != null) {
                album.addPhoto(photo)
                photos += photo
                this.albumMap["All"] = album
            }
        }

        val links: Links? = response.links
        // A next link with page[offset]=300 gives key 3; a missing link gives null, which ends
        // paging in that direction.
        val nextKey = getOffsetKeyFromUrl(links?.next)
        val prevKey = getOffsetKeyFromUrl(links?.prev)
        return PagingSource.LoadResult.Page(photos, prevKey, nextKey)
    }

    // Turns the "page[offset]" query parameter of a link into a page key
    private fun getOffsetKeyFromUrl(url: String?): Int? {
        if (url == null) return null
        val offset = Uri.parse(url).getQueryParameter("page[offset]") ?: return null
        // Integer division, so offset 250 gives 2; a non-numeric value throws inside map, and
        // onErrorReturn turns that into an error page.
        return offset.toInt() / 100
    }

    private fun productTemplateToPhoto(template: ProductTemplate): DesignerPrintsPhoto? {
        // Templates without a templateType yield no photo.
        template.templateType?.let {
            if (template.variants?.isEmpty() == true) return null
            // Null variants or pages default to Int.MAX_VALUE, so the check below rejects them.
            val firstVariantNumPages = template.variants?.firstOrNull()?.pages?.size ?: (Int.MAX_VALUE)

            // Ensure variants are no longer than single-sided
            if (firstVariantNumPages <= 1) {
                var returnedPhoto: DesignerPrintsPhoto? = null
                val photos = mutableListOf<DesignerPrintsPhoto>()
                template.variants?.forEach { variant ->
                    generatePhotoFromTemplateAndVariant(template, variant)?.let {
                        photos += it
                        // The template's photo is the first variant that converts; the others stay
                        // reachable only through relatedPhotos.
                        if (returnedPhoto == null) {
                            returnedPhoto = it
                        }
                    }
                }

                // Now set all related photos for each
                photos.forEach { photo ->
                    photo.relatedPhotos = photos
                }

                return returnedPhoto
            }
        }

        return null
    }

    private fun generatePhotoFromTemplateAndVariant(template: ProductTemplate, variant: ProductTemplateVariant): DesignerPrintsPhoto? {
        // Null pages default to Int.MAX_VALUE and are skipped; an empty list passes here but the
        // url lookup below then returns null.
        if ((variant.pages?.size ?: (Int.MAX_VALUE)) > 1) {
            // Ignore multi-page products
            return null
        }

        // The result is only a guard; the same url is read again for the constructor.
        val template_url = variant.pages?.firstOrNull()?.getProductTemplateTemplates()?.url ?: return null

        val firstVariantPage = variant.pages?.first()

        return DesignerPrintsPhoto(
            "$prefix${variant.key}",
            when {
                // A blank or missing raster url becomes Uri.EMPTY.
                !firstVariantPage?.rasterUrl.isNullOrBlank() -> Uri.parse(firstVariantPage?.rasterUrl) ?: Uri.EMPTY
                else -> Uri.EMPTY
            },
            when {
                template.thumbnail?.url != null -> Uri.parse(template.thumbnail?.url)
                else -> null
            },
            firstVariantPage?.getProductTemplateTemplates()?.url ?: "",
            template.id ?: "",
            getSourceType(),
            "image/png"
        ).apply {
            previewUrlString = template.preview?.url
            // Sizes are truncated to Int and default to 0 when absent.
            width = firstVariantPage?.width?.toInt() ?: 0
            height = firstVariantPage?.height?.toInt() ?: 0
            templateCategories = template.categories ?: emptyList()
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Photo>): Int? {
        // An anchor page with prevKey 2 gives 3; the first page, with prevKey null and nextKey 1,
        // gives 0; with no anchor it returns null.
        return state.anchorPosition?.let { anchorPosition ->
            state.closestPageToPosition(anchorPosition)?.let { anchorPage ->
                anchorPage.prevKey?.plus(1) ?: anchorPage.nextKey?.minus(1)
            }
        }
    }

    override fun logIn(): Completable {
        return Completable.complete()
    }

    override fun logOut(): Completable {
        return Completable.complete()
    }

    override fun isLoggedIn(): Boolean {
        return true
    }

    override fun isPagedSource(): Boolean {
        return true
    }
}
