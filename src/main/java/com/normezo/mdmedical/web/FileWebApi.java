/*
 * Wraps three Retrofit calls for stored files: asking the primary service for an access URI, and
 * sending bytes to or fetching bytes from a given URL. Every wrapper blocks the calling thread and
 * catches all exceptions, printing the stack trace and returning null or nothing.
 */
package com.normezo.mdmedical.web;

import com.google.gson.JsonObject;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class FileWebApi {

    /**
     * The access-URI path has no leading slash, so it resolves under the base URL's path; with a
     * full address, the two Url methods bypass the base URL.
     */
    private interface FileService {
        /**
         * 获取文件访问地址
         */
        @POST("users/{userId}/apps/{appName}/fileAccessURIs")
        Call<JsonObject> postFileAccessUri(@Path(value = "userId") String userId, @Path(value = "appName") String appName, @Body JsonObject jsonObject);

        /**
         * 上传文件
         */
        @PUT
        Call<ResponseBody> putFile(@Url String fullUrl, @Body RequestBody body);

        /**
         * 下载文件
         */
        @GET
        @Streaming
        Call<ResponseBody> getFile(@Url String url);
    }

    //--------------- api wrapper -------------------------------

    private static final String TAG = "c";

    /**
     * Returns null both on an exception and on a non-2xx reply, because Retrofit's body is null
     * for unsuccessful responses.
     */
    public static JsonObject requestFileAccessUri(String userId, String appName, JsonObject body) {
        try {
            return RetrofitProvider.getPrimaryRetrofit()
                    .create(FileService.class)
                    .postFileAccessUri(userId, appName, body).execute()
                    .body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the request body as an object with fileName and fileType, then behaves like
     * requestFileAccessUri.
     */
    public static JsonObject requestFileAccessUriByName(String userId, String appName, String name, String fileType) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("fileName", name);
            body.addProperty("fileType", fileType);
            return RetrofitProvider.getPrimaryRetrofit()
                    .create(FileService.class)
                    .postFileAccessUri(userId, appName, body).execute()
                    .body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 上传文件
     */
    public static ResponseBody uploadFile(String fullUrl, byte[] content) {
        try {
            // The null media type means this code sets no content type for the bytes; the returned
            // body is null when the upload fails.
            Response<ResponseBody> response = RetrofitProvider.getPrimaryRetrofit()
                    .create(FileService.class)
                    .putFile(fullUrl, RequestBody.create(null, content)).execute();

            AppLogger.logDebug(TAG, "uploadFile success=" + response.isSuccessful() + ", resp" + response);
            return response.body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Streaming keeps the download out of memory, so byteStream is copied straight into
     * outputFile, replacing any existing content. A failed reply or a null file writes nothing.
     */
    public static void downloadFile(String url, File outputFile) {
        try {
            Response<ResponseBody> response = RetrofitProvider.getPrimaryRetrofit()
                    .create(FileService.class)
                    .getFile(url).execute();
            if (response.isSuccessful() && outputFile != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    FileOutputStream output = new FileOutputStream(outputFile.getAbsolutePath());
                    StreamUtils.copyStream(body.byteStream(), output);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
