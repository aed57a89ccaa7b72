/*
 * Uploads a list of photos and returns an Image record for each one that succeeds. A remote photo
 * with no local file ready becomes an Image that points at its remote location and is not
 * uploaded. Any other photo is hashed into an MD5-based file name under the device id, then sent
 * through the upload service with retries. Photos upload concurrently: each failure is reported to
 * the callback on the main dispatcher and dropped, and ImageValidator filters what remains.
 * beginImageUploadProcess wraps all of this in a Maybe that blocks its subscribing thread until
 * every upload ends.
 */
package com.galvaren.printicularsdk

import android.content.SharedPreferences

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.api.callback.PrinticularUploadCallback
import com.galvaren.printicularsdk.api.service.IAwsUploadService
import com.galvaren.printicularsdk.extensions.createSdkError
import com.galvaren.printicularsdk.extensions.retry
import com.galvaren.printicularsdk.model.AwsUploadRequestData
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.galvaren.printicularsdk.utils.ImageValidator
import com.galvaren.printicularsdk.utils.Md5Generator

import io.reactivex.Maybe

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.apache.commons.io.FilenameUtils

import timber.log.Timber

class UploadManager(
  deviceId: String,
  md5Generator: Md5Generator,
  uploadService: IAwsUploadService) {
  private val mMd5Generator: Md5Generator = md5Generator
  private val awsUploadService: IAwsUploadService = uploadService
  /**
   * Set only in init and used as the upload directory, so the non-null assertion in getImageUpload
   * holds for every constructed instance.
   */
  private var mDeviceId: String? = null

  /**
   * Each checksum is computed only when the photo lacks one, and is written back only if
   * non-empty, so a later call reuses it. For example, a file-name checksum "abc" on a 2048-byte
   * file whose path ends in ".png" gives the name "abc-2048.png" and the key
   * "<uploadDirectory>/abc-2048.png".
   */
  private fun generateAwsImage(uploadDirectory: String, imageFile: File, photo: Uploadable): Image {
    var checksum = photo.checksum
    var fileNameChecksum = photo.fileNameChecksum

    if (checksum == null || checksum.length == 0) {
      checksum = this.mMd5Generator.generateMd5(imageFile)
      if (checksum.isNotNullOrEmpty()) {
        photo.checksum = checksum
      }
    }

    if (fileNameChecksum == null || fileNameChecksum.length == 0) {
      fileNameChecksum = this.mMd5Generator.generateMd5UrlSafe(imageFile)
      if (fileNameChecksum.isNotNullOrEmpty()) {
        photo.fileNameChecksum = fileNameChecksum
      }
    }

    val fileName = fileNameChecksum + "-" + imageFile.length() + "." + FilenameUtils.getExtension(imageFile.absolutePath)
    Timber.i("Generated file name is: $fileName")
    val key = uploadDirectory + "/" + fileName
    return Image().apply {
       this.key = key
       this.checksum = checksum
       this.bytesize = imageFile.length()
       this.filename = fileName
       this.pixelWidth = photo.pixelWidth
       this.pixelHeight = photo.pixelHeight
       this.source = photo.sourceType
       this.mimeType = photo.mimeType
    }
  }

  /**
   * There is no local file to hash, so fileLocation serves as the external URL, the checksum and
   * the file name.
   */
  private fun generateNetworkImage(photo: Uploadable): Image {
    return Image().apply {
       externalUrl = photo.fileLocation
       checksum = photo.fileLocation
       filename = photo.fileLocation
       pixelWidth = photo.pixelWidth
       pixelHeight = photo.pixelHeight
       source = photo.sourceType
       mimeType = photo.mimeType
    }
  }

  /**
   * A missing bucket setting yields null, which is still passed on. Each photo's exception is
   * caught inside its own async block, so one failure cannot cancel the other uploads in the
   * scope. The result keeps photoList order, minus failures and invalid images.
   */
  suspend fun getImageUpload(sharedPreferences: SharedPreferences, photoList: List<Uploadable>, callback: PrinticularUploadCallback<List<Image>>): List<Image> {
      val bucketName = sharedPreferences.getString(PrinticularSDK.S3_BUCKET, null)
      val listOfImages = coroutineScope {
         photoList.map {
            async {
               try {
                  uploadImage(it, bucketName, mDeviceId!!, callback)
               } catch (e: Exception) {
                  Timber.e(e)
                  // Failure callbacks are switched onto the main dispatcher, while progress
                  // callbacks run on whatever thread the upload uses.
                  withContext(Dispatchers.Main) {
                     callback.onImageFailure(e)
                  }
                  null
               }
            }
         }.awaitAll().filterNotNull()
      }
      return validateImages(listOfImages)
    }

  private fun notifyImageUploaded(image: Image, photoId: String, callback: PrinticularUploadCallback<*>) {
    callback.onProgress(null, photoId, image);
  }

  /**
   * Applies only to GOOGLE sources. For a network image, this clears the URL that was copied from
   * fileLocation.
   */
  private fun removeGooglePhotoRemoteUrl(image: Image) {
    if (image.source == SourceTypeEnum.GOOGLE) {
      image.externalUrl = null
    }
  }

  /**
   * A null bucket leaves externalUrl as it was.
   */
  private fun setExternalUrlOnImage(bucketName: String?, image: Image) {
    bucketName?.let {
       image.externalUrl = "https://$bucketName.s3.amazonaws.com/${image.key}"
    }
  }

  suspend fun uploadImage(photo: Uploadable, bucketName: String?, uploadDirectory: String, callback: PrinticularUploadCallback<List<Image>>): Image {
    // The == comparisons accept nullable flags, so a null flag counts as not set.
    if (photo.isLocalImage == true && photo.isLocalFileReady() == false) {
      throw PrinticularSdkError(
        "000",
        "7020",
        "Upload Error",
        "Photo supplied doesn't exist",
        photo)
    }

    var skipS3Upload: Boolean
    val imageFile: File?
    val image: Image
    // A remote photo whose local file is ready takes the upload path, just like a local photo.
    if (photo.isRemoteImage == true && !photo.isLocalFileReady()) {
      image = generateNetworkImage(photo)
      imageFile = null
      skipS3Upload = true
    } else {
      imageFile = File(photo.fileLocation)
      image = generateAwsImage(uploadDirectory, imageFile, photo)
      skipS3Upload = false
    }

    if (photo.isRemoteImage == true) {
      removeGooglePhotoRemoteUrl(image)
    }

    if (skipS3Upload) {
      Timber.i("AWS, image existed ${image.externalUrl}")
      notifyImageUploaded(image, photo.id, callback)
      return image
    } else {
      val requestData = AwsUploadRequestData.create(image, imageFile)
      return uploadImageToAws(bucketName, image, photo, callback, requestData, imageFile, requestData.contentType)
    }
  }

  private suspend fun uploadImageToAws(
    bucketName: String?,
    image: Image,
    photo: Uploadable,
    callback: PrinticularUploadCallback<List<Image>>,
    requestData: AwsUploadRequestData,
    imageFile: File?,
    contentType: String?): Image {
    val fileType = if(imageFile == null) {
      ".jpg";
    } else {
      "." + imageFile.extension;
    }
    // Generated once, before the retry loop, so every attempt sends the same random name.
    val randomFileName: String? = UUID.randomUUID().toString() + fileType

    // A response that is not successful is thrown as an SDK error inside the retry block. If every
    // attempt fails, the error reaches the per-photo catch in getImageUpload.
    retry(UPLOAD_RETRY_COUNT, useRetryAfter = true) {
      with(awsUploadService.uploadToAwsUsingAccelerate(bucketName, requestData.key, requestData.contentType, requestData.checksum, requestData.name, requestData.fileName, randomFileName, contentType, imageFile)) {
        if (!isSuccessful) {
          Timber.e("AWS Upload failed with status: $statusCode")
          throw createSdkError(this)
        }
      }
    }

    // Progress is reported before the bucket URL is set, so the callback sees the image without
    // externalUrl.
    notifyImageUploaded(image, photo.id, callback)
    setExternalUrlOnImage(bucketName, image)
    return image
  }

  /**
   * An image is kept if it has either the local-upload properties or the external-URL properties.
   */
  private fun validateImages(images: List<Image>): List<Image> {
    val imageValidator = ImageValidator()
    return images.filter { imageValidator.doLocalImagePropertiesExist(it) || imageValidator.doExternalUrlPropertiesExist(it) }
  }

  fun beginImageUploadProcess(sharedPreferences: SharedPreferences, photoList: List<Uploadable>, callback: PrinticularUploadCallback<List<Image>>): Maybe<List<Image>> {
    // Nothing runs until subscription, and runBlocking then blocks the subscribing thread until
    // all uploads finish.
    return Maybe.fromCallable {
      runBlocking { getImageUpload(sharedPreferences, photoList, callback) }
    }
  }

  init {
    this.mDeviceId = deviceId
  }

  companion object {
    private const val UPLOAD_RETRY_COUNT = 3
  }
}
