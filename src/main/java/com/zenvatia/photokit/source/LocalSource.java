/*
 * Presents the device's image gallery as albums. login asks for the read-media permission that
 * fits the Android version and isLoggedIn checks it. loadAlbums queries MediaStore on an IO
 * thread, newest first, and places each image both in an album for its bucket and in a combined
 * "All" album. loadPhotos only returns an album's already-built list, so it has photos only after
 * loadAlbums has emitted. albumMap and collectedAlbum are rebuilt under a lock on the instance at
 * each album load.
 */
package com.zenvatia.photokit.source;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.galvaren.core.models.SourceTypeEnum;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.photokit.models.Album;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.PhotoAlbum;
import com.zenvatia.photokit.models.PhotoSource;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalSource extends PhotoSource {
  // The albums added to the photokit (All, and any other existing sub-albums make up this map)
  Map<String, PhotoAlbum> albumMap = new LinkedHashMap<>();

  // The "All" album, mapped into albumMap
  PhotoAlbum collectedAlbum;
  // Prefix for the ids of local photos
  private static final String LOCAL_ID_PREFIX = "local_";
  /**
   * Passed to requestPermissions; the user's answer reaches the activity's
   * onRequestPermissionsResult under this code.
   */
  private static final int REQUEST_CODE_PERMISSIONS = 1000;

  /**
   * Only the list is replaced; the stored photo count stays as it was.
   */
  public void clearAlbum(PhotoAlbum album){
    album.setInternalPhotos(new ArrayList<>());
  }

  /**
   * Creates the list when it is null, appends, and keeps the photo count equal to the list size;
   * the same Photo object is added to both its bucket album and the "All" album.
   */
  private static void addPhotoIntoAlbum(Photo photo, PhotoAlbum album) {
    List<Photo> photos = album.getInternalPhotos();

    if(photos == null) {
      photos = new ArrayList<>();
    }

    photos.add(photo);
    album.setPhotosCount(photos.size());
    album.setInternalPhotos(photos);
  }

  @Override
  public SourceTypeEnum getSourceType(){
    return SourceTypeEnum.LOCAL;
  }

  @Override
  public boolean isLoggedIn(Context context) {
    // On Android 14 and up, partial access to user-selected media also counts as logged in.
    if (Build.VERSION.SDK_INT >= 34) { // Android 14
      return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
          || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
    } else if (Build.VERSION.SDK_INT == 33) { // Android 13
      return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
    } else { // Android 12 and below
      return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
  }

  @Override
  public Completable login(Activity presentingActivity) {
    // The returned Completable finishes right away without waiting for the user's answer, so
    // callers must check isLoggedIn afterwards.
    if (Build.VERSION.SDK_INT >= 34) { // Android 14
      presentingActivity.requestPermissions(new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }, REQUEST_CODE_PERMISSIONS);
    } else if (Build.VERSION.SDK_INT == 33) { // Android 13
      presentingActivity.requestPermissions(new String[] { Manifest.permission.READ_MEDIA_IMAGES }, REQUEST_CODE_PERMISSIONS);
    } else { // Android 12 and below
      presentingActivity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSIONS);
    }
    return Completable.complete();
  }

  @Override
  public void logOut(Context context) {
  }

  @Override
  public Observable<List<Album>> loadAlbums(Context context) {
    // All work happens at subscribe time on the io scheduler, so each subscription runs a fresh
    // query.
    return Observable.create(new ObservableOnSubscribe<List<Album>>() {
      @Override
      public void subscribe(ObservableEmitter<List<Album>> emitter) throws Exception {
        List<Album> finalAlbums;
        synchronized (LocalSource.this) {
          // Reset here, at subscribe time and one load at a time, so a new load does not add
          // photos to albums left from an earlier load.
          albumMap = new LinkedHashMap<>();
          collectedAlbum = null;
          collectedAlbum = new PhotoAlbum("All", context.getString(R.string.album_name_all));
          // Keyed by null, which no bucket name uses.
          albumMap.put(null, collectedAlbum);

          ContentResolver resolver = context.getContentResolver();
          // The query can return null; assignImagesToAlbums handles that case and closes the
          // cursor.
          Cursor data = getContentResolverData(resolver);
          assignImagesToAlbums(data, context);

          finalAlbums = new ArrayList<>(albumMap.values());
        }
        // Thumbnails are set outside the lock, on the copied list.
        addAlbumThumbnail(finalAlbums);
        emitter.onNext(finalAlbums);
        emitter.onComplete();
      }
    }).subscribeOn(Schedulers.io());
  }

  /**
   * Builds one "mime_type = ?" clause per type joined by OR, four in all, with the types
   * themselves as the arguments, and sorts by DATE_ADDED descending. The Bundle form of query
   * needs API 26 or later.
   */
  private Cursor getContentResolverData(ContentResolver resolver){
    String[] mimeTypes = {
        "image/jpeg",
        "image/png",
        "image/jpg",
        "image/heic"
    };

    String selection;
    List<String> clauses = new ArrayList<>();

    for (String mimeType : mimeTypes) {
      clauses.add(MediaStore.Images.Media.MIME_TYPE + " = ?");
    }
    selection = String.join(" OR ", clauses);

    Bundle queryArgs = new Bundle();
    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { MediaStore.Images.Media.DATE_ADDED });
    queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
    queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, mimeTypes);
    return resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        getProjectionArray(),
        queryArgs,
        null
    );
  }

  /**
   * Assignment reads columns by these names through getColumnIndex, so a column removed here would
   * give index -1 there.
   */
  private String[] getProjectionArray(){
    List<String> projection = new ArrayList<String>();
    projection.add(MediaStore.Images.Media._ID);
    projection.add(MediaStore.Images.Media.DATA);
    projection.add(MediaStore.Images.Media.WIDTH);
    projection.add(MediaStore.Images.Media.HEIGHT);
    projection.add(MediaStore.Images.Media.MIME_TYPE);
    projection.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    projection.add(MediaStore.Images.Media.ORIENTATION);
    return projection.toArray(new String[0]);
  }

  private void assignImagesToAlbums(Cursor data, Context context){

    long timeStart = System.currentTimeMillis();
    String filePath;

    String rootAlbumName = context.getString(R.string.album_name_root);

    if (data != null && data.moveToFirst()) {
      int idColumnIndex = data.getColumnIndex(MediaStore.Images.Media._ID);
      int widthColumnIndex = data.getColumnIndex(MediaStore.Images.Media.WIDTH);
      int heightColumnIndex = data.getColumnIndex(MediaStore.Images.Media.HEIGHT);
      int mimeTypeColumnIndex = data.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
      int dataColumnIndex = data.getColumnIndex(MediaStore.Images.Media.DATA);
      int bucketColumnIndex = data.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
      int rotationColumnIndex = data.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
      do {
        long id = data.getLong(idColumnIndex);
        int width = data.getInt(widthColumnIndex);
        int height = data.getInt(heightColumnIndex);
        int rotation = data.getInt(rotationColumnIndex);
        filePath = data.getString(dataColumnIndex);
        String bucketName = data.getString(bucketColumnIndex);
        String mimeType = data.getString(mimeTypeColumnIndex);
        // Images with no bucket name go into an album named by the root-album string.
        if (bucketName == null) {
          bucketName = rootAlbumName;
        }

        // Albums are keyed by bucket name, and the first image seen in a bucket supplies the album
        // id; since rows come newest first, that is the newest image, e.g. id 57 gives album id
        // "57".
        PhotoAlbum album = albumMap.get(bucketName);
        if (album == null) {
          album = new PhotoAlbum(String.valueOf(id), bucketName);
          albumMap.put(bucketName, album);
        }

        // The URI is built from the stored file path and serves as both source and thumbnail; the
        // id becomes "local_" plus the MediaStore id, e.g. "local_57".
        Uri uri = Uri.parse("file://" + filePath);
        Photo photo = new Photo(LOCAL_ID_PREFIX+id, uri, uri, SourceTypeEnum.LOCAL, mimeType);
        photo.setLocalFileUriString(uri.toString());

        // A stored 4000 by 3000 image with orientation 90 is reported as 3000 wide and 4000 high.
        if (rotation == 90 || rotation == 270) {
          photo.setWidth(height);
          photo.setHeight(width);
        } else {
          photo.setWidth(width);
          photo.setHeight(height);
        }

        addPhotoIntoAlbum(photo, album);
        addPhotoIntoAlbum(photo, collectedAlbum);
      } while (data.moveToNext());
    }

    if (data != null) {
      data.close();
    }

    // Records how long assignment took, including the empty case.
    collectedAlbum.setLoadingTime(System.currentTimeMillis() - timeStart);
  }

  @Override
  public Observable<List<Photo>> loadPhotos(Context context, PhotoAlbum album) {
    // Hands back the album's own list, not a copy; a null album or a null list both give the same
    // error.
    if(album != null && album.getInternalPhotos() != null) {
      List<Photo> photos = album.getInternalPhotos();
      return Observable.just(photos);
    } else {
      return Observable.error(new Throwable("The album is null"));
    }
  }

  /**
   * Each album's thumbnail is its first photo, the newest, because of the query order; the cast
   * holds because the map only holds PhotoAlbum objects.
   */
  private static void addAlbumThumbnail(List<Album> albums){
    for (Album thumbAlbum : albums) {
      PhotoAlbum photoAlbum = (PhotoAlbum) thumbAlbum;
      if(photoAlbum.getPhotosCount() > 0 && photoAlbum.getInternalPhotos() != null && photoAlbum.getInternalPhotos().size() > 0){
        thumbAlbum.setThumbnailUri(photoAlbum.getInternalPhotos().get(0).getThumbnailUri());
      }
    }
  }
}
