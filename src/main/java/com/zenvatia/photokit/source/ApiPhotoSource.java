/*
 * Turns product templates fetched through the SDK into a paged photo source. loadAlbums creates a
 * single "All" album. loadPhotos fetches the first page of templates on the IO dispatcher when the
 * album it is given is still empty, and page fetches the stored next link. Both feed
 * handleResponse, which builds photos from single-page templates, adds one photo per template to
 * the "All" album and records the response's paging links. loadAlbums must run first, because
 * handleResponse only adds photos when albumMap already holds "All"; setWallArtFilters must run
 * before the first fetch to narrow it.
 */
package com.zenvatia.photokit.source;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.galvaren.core.models.SourceTypeEnum;
import com.galvaren.printicularsdk.PrinticularSDK;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.PagedProductTemplateResponse;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant;
import com.zenvatia.photokit.models.Album;
import com.zenvatia.photokit.models.DesignerPrintsPhoto;
import com.zenvatia.photokit.models.PagedPhotoSource;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.PhotoAlbum;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.rx2.RxSingleKt;

public class ApiPhotoSource extends PagedPhotoSource {

    // Map album names to PhotoAlbums. Holds the single "All" album that loaded templates are added to
    Map<String, PhotoAlbum> albumMap = new LinkedHashMap<>();

    /**
     * Prepended to each variant key to form photo ids; getTemplateId strips a prefix given to it
     * the same way.
     */
    public final String prefix;
    /**
     * Passed as the first argument of the first-page getTemplates request.
     */
    public final String groupType;

    // Wall-art filters applied to the template request; null until setWallArtFilters is called.
    private String ratioFilter;
    private String categoryFilter;

    public ApiPhotoSource(String prefix, String groupType){
        super();
        this.prefix = prefix;
        this.groupType = groupType;
    }

    @Override
    public SourceTypeEnum getSourceType(){
        return SourceTypeEnum.API_PHOTO;
    }


    @Override
    public boolean isPagedSource() {
        return true;
    }

    @Override
    public void setWallArtFilters(List<String> ratios, String categoryName) {
        // An empty list clears the ratio filter; otherwise the ratios are joined with commas, e.g.
        // ["1:1","3:4"] becomes "1:1,3:4". A null list throws NullPointerException.
        ratioFilter = ratios.isEmpty() ? null : String.join(",", ratios);
        categoryFilter = categoryName;
    }

    /**
     * Needs no sign-in: login completes at once, isLoggedIn is always true and logOut does
     * nothing.
     */
    @Override
    public Completable login(Activity presentingActivity) {
        return Completable.complete();
    }

    @Override
    public boolean isLoggedIn(Context context) {
        return true;
    }

    @Override
    public void logOut(Context context) {
        return;
    }


    /**
     * Returns null unless the variant has exactly one non-null page with a template URL and a
     * non-empty raster URL. The raster URL becomes the photo's source, the template thumbnail (if
     * present) its thumbnail, and the id is prefix plus variant key; preview, size and categories
     * are copied only when non-null.
     */
    private DesignerPrintsPhoto generatePhotoFromTemplateAndVariant(ProductTemplate template, ProductTemplateVariant variant){
        if(variant.getPages() != null
                && !variant.getPages().isEmpty()
                && variant.getPages().size()<=1
                && variant.getPages().get(0) != null
                && variant.getPages().get(0).getProductTemplateTemplates() != null
                && variant.getPages().get(0).getProductTemplateTemplates().getUrl() != null
        ){
            ProductTemplatePage page = variant.getPages().get(0);
            Uri thumbnail = null;
            if(template.getThumbnail() != null && template.getThumbnail().getUrl() != null){
                thumbnail = Uri.parse(template.getThumbnail().getUrl());
            }
            String srcUrl = page.getRasterUrl();
            if (srcUrl != null && !srcUrl.isEmpty()) {
                DesignerPrintsPhoto templatePhoto = new DesignerPrintsPhoto(prefix+variant.getKey(), Uri.parse(srcUrl), thumbnail, page.getProductTemplateTemplates().getUrl(), template.getId(), getSourceType(), "image/png");
                if(template.getPreview() != null && template.getPreview().getUrl() != null ){
                    templatePhoto.setPreviewUrlString(template.getPreview().getUrl());
                }
                if(page.getWidth() != null) {
                    templatePhoto.setWidth(page.getWidth().intValue());
                }
                if(page.getHeight() != null) {
                    templatePhoto.setHeight(page.getHeight().intValue());
                }
                if (template.getCategories() != null) {
                    templatePhoto.setTemplateCategories(template.getCategories());
                }
                return templatePhoto;
            }
        }
        return null;
    }

    private void handleResponse(PagedProductTemplateResponse response){
        for (ProductTemplate itemTemplate : response.getProductTemplateList()) {
            // Templates with a null type are skipped entirely.
            if (itemTemplate.getTemplateType() != null) {
                // Only single-page templates are shown
                if(itemTemplate.getVariants() != null && !itemTemplate.getVariants().isEmpty() &&
                        itemTemplate.getVariants().get(0).getPages() != null && itemTemplate.getVariants().get(0).getPages().size() <= 1
                ){
                    // The check above looks only at the first variant, and a first variant with
                    // zero pages also passes; each variant is checked again in
                    // generatePhotoFromTemplateAndVariant, which yields null for those with no
                    // page or more than one.
                    ArrayList<DesignerPrintsPhoto> templatePhotos = new ArrayList<>();
                    DesignerPrintsPhoto mainTemplatePhoto = null;
                    for(int i=0; i<itemTemplate.getVariants().size(); i++){
                        DesignerPrintsPhoto variantPhoto = generatePhotoFromTemplateAndVariant(itemTemplate, itemTemplate.getVariants().get(i));
                        if(variantPhoto != null){
                            templatePhotos.add(variantPhoto);
                            if(mainTemplatePhoto == null){
                                mainTemplatePhoto = variantPhoto;
                            }
                        }
                    }
                    // Every photo of the template gets the same list as its related photos, itself
                    // included.
                    for(DesignerPrintsPhoto variant : templatePhotos){
                        variant.setRelatedPhotos(templatePhotos);
                    }
                    // Only the first usable variant is added to the album; the rest are reachable
                    // only through related photos. If loadAlbums has not run, there is no "All"
                    // entry and the photo is dropped.
                    if(mainTemplatePhoto != null) {
                        PhotoAlbum allAlbum = albumMap.get("All");
                        if (allAlbum != null) {
                            allAlbum.addPhoto(mainTemplatePhoto);
                            albumMap.put("All", allAlbum);
                        }
                    }
                }
            }
        }

        // Links are replaced only when the response carries them; otherwise the earlier next,
        // prev, first and last values remain.
        if(response.getLinks() != null){
            setNext(response.getLinks().getNext());
            setPrev(response.getLinks().getPrev());
            setFirst(response.getLinks().getFirst());
            setLast(response.getLinks().getLast());
        }
    }

    @Override
    public Observable<List<Album>> loadAlbums(Context context) {
        // Each call puts a new empty "All" album in the map, replacing the one earlier pages were
        // added to; the emitted list is copied from the map at subscribe time.
        PhotoAlbum fauxAlbum = new PhotoAlbum("All", "All");
        albumMap.put("All", fauxAlbum);
        return Observable.create(e -> {
            ArrayList<Album> finalAlbums = new ArrayList<>(albumMap.values());
            e.onNext(finalAlbums);
            e.onComplete();
        });

    }

    @Override
    public Observable<List<Photo>> loadPhotos(Context context, PhotoAlbum album) {
        // Fetches only when the album has no photos yet; otherwise the cached list is emitted at
        // once. The request uses groupType, the category and ratio filters and the fixed values
        // 100 and 0.
        if(album.getInternalPhotos() == null || album.getPhotosCount() <= 0){
            // rxSingle runs the suspend call on the IO dispatcher, passing its continuation
            // through, and turns the result into a Single.
            return RxSingleKt.<PagedProductTemplateResponse>rxSingle(kotlinx.coroutines.Dispatchers.getIO(), (coroutineScope, continuation) -> {
                return PrinticularSDK.shared(context.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE))
                        .getTemplates(groupType,
                                categoryFilter,
                                null,
                                ratioFilter,
                                null,
                                null,
                                null,
                                null,
                                100,
                                0,
                                continuation);
            }).doOnSuccess(this::handleResponse)
                    .map(response -> {
                        // Emits the list of the album passed in, which holds the new photos only
                        // if it is the same "All" object that handleResponse added to.
                        return album.getInternalPhotos();
                    })
                    .toObservable();
        }else{
            return Observable.just(album.getInternalPhotos());
        }
    }

    @Override
    public Observable<List<Photo>> page(Context context, Album album) {
        // Returns null rather than an empty Observable when there is no next link, so callers must
        // check for null before subscribing.
        if(getNext() == null){
            return null;
        }
        return RxSingleKt.<PagedProductTemplateResponse>rxSingle(kotlinx.coroutines.Dispatchers.getIO(), (coroutineScope, continuation) -> {
            return PrinticularSDK.shared(context.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)).getPagedTemplates(getNext(), continuation);
        }).doOnSuccess(this::handleResponse)
        .map(response -> {
             // Looked up by name; the map only has "All", so an album with any other name yields
             // an empty list.
             PhotoAlbum returnAlbum = albumMap.get(album.getName());
             return (returnAlbum != null) ? returnAlbum.getInternalPhotos() : new ArrayList<Photo>();
        }).toObservable();
    }

    /**
     * Returns null for a null photo or one from another source type; otherwise every occurrence of
     * prefix is removed from the id, e.g. prefix "t_" and id "t_42" give "42".
     */
    public static String getTemplateId(Photo photo, String prefix, SourceTypeEnum sourceTypeEnum){
        if(photo != null && photo.getSourceTypeEnum() == sourceTypeEnum) {
            return photo.getId().replace(prefix, "");
        }
        return null;
    }
}
