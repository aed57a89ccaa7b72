/*
 * Retrofit interface whose one call fetches S3 credentials, sending the caller's Authorization
 * header and a deviceToken query parameter, and emits the parsed response once as a Single.
 */
package com.galvaren.printicularsdk.api.service;

import com.galvaren.printicularsdk.model.json.S3Credentials;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface AuthService {
    @GET("1.0/users/0/s3ResourceMd5" )
    @Headers({"Content-Type: application/vnd.api+json"})
    Single<S3Credentials> getS3Resource(@Header("Authorization") String token, @Query("deviceToken") String deviceToken);

}
