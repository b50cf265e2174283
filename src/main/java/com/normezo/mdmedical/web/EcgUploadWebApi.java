/*
 * Uploads a recorded ECG measurement in three blocking steps and builds its metadata.
 * uploadEcgFile asks the server for upload and download URIs, putFileToUrl sends the zipped
 * recording to the upload URI, and uploadEcgHealthData posts metadata from convertToMetaData
 * carrying the download URI and the object name returned by the file upload. Each step runs only
 * after a 2xx response from the one before, and outcomes go to the UploadCallback passed down the
 * chain. The calls use Retrofit's execute(), so they block and must run off the Android main
 * thread.
 */
package com.normezo.mdmedical.web;

import com.normezo.mdmedical.bluetooth.DeviceSource;
import com.normezo.mdmedical.sensor.HealthcareManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.MeasureContentType;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.web.model.Disease;
import com.normezo.mdmedical.web.model.ECGHealthDataRequest;
import com.normezo.mdmedical.web.model.ECGHealthDataResponse;
import com.normezo.mdmedical.web.model.ECGHealthMetaData;
import com.normezo.mdmedical.web.model.FileResponse;
import com.normezo.mdmedical.web.model.HealthInfo;
import com.normezo.mdmedical.web.model.HealthRequest;
import com.normezo.mdmedical.web.model.PutURLModel;
import com.normezo.mdmedical.web.model.ResultDataRequest;
import com.normezo.mdmedical.web.model.UserProfile;

import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class EcgUploadWebApi {

    /**
     * Fills metadata from a stored measurement. measureSeconds is stopTime minus createdAt, so
     * createdAt 1000 and stopTime 1060 give 60. The sampling rate of 250 and the LEFT_HAND wear
     * position are fixed, and the time zone is the device's at call time. The profile in Keeper2
     * must parse to a non-null UserProfile, because getHealthInfo is called on it directly.
     */
    public static ECGHealthMetaData convertToMetaData(DataCollection dataCollection) {
        ECGHealthMetaData req = new ECGHealthMetaData();
        req.setDeviceSource(DeviceSource.MILI_PAMB.getValue());
        req.setEcgSamplingRate(250);
        req.setMeasureSeconds(dataCollection.realmGet$stopTime() - dataCollection.realmGet$createdAt());
        req.setMemberId(dataCollection.realmGet$userId());
        req.setGeneratedTime(dataCollection.realmGet$createdAt());
        req.setAttention(0); //填默认值
        req.setTimeZone(Calendar.getInstance().getTimeZone().getID());
        req.setType(dataCollection.realmGet$measureType());
        req.setOnline(dataCollection.realmGet$isOnline() ? 1 : 0);
        // containPPG is the inverse of the probe check: 1 for non-probe measure types, 0 for probe
        // types.
        req.setContainPPG(!MeasureContentType.isProbe(dataCollection.realmGet$measureType()) ? 1 : 0);
        String wearPosition = "LEFT_HAND";
        req.setWearPosition(wearPosition);
        // One ResultDataRequest instance is attached to req here, then extended with probe info
        // and handed to analyzeHealth, so it is created up front.
        ResultDataRequest resReq = createDefaultResultData();
        req.setResultData(resReq);

        boolean isProbeGroup = false;
        // Only probe types carry a group ID, and only probe-group types also get the
        // additionalInfo map. Other types keep the null additionalInfo from the defaults.
        if (MeasureContentType.isProbe(dataCollection.realmGet$measureType())) {
            req.setGroupId(dataCollection.realmGet$groupId());
            isProbeGroup = MeasureContentType.isProbeGroup(dataCollection.realmGet$measureType());
            if (isProbeGroup) {
                HashMap<String, Object> adInfoTemplate = EcgUploadWebApi.createProbeInfoTemplate();
                adInfoTemplate.put("rPeaksNum", dataCollection.realmGet$rrPeaks());
                // The cast relies on createProbeInfoTemplate storing a HashMap under "probe". The
                // puts overwrite its zero defaults, and groupId becomes a string, so group 42 is
                // sent as "42".
                Map<String, Object> probe = (Map<String, Object>) (adInfoTemplate.get("probe"));
                probe.put("measureSecond", dataCollection.realmGet$totalDurationSec());
                probe.put("groupId", String.valueOf(dataCollection.realmGet$groupId()));
                probe.put("rPeaksNums", dataCollection.realmGet$totalRrPeaks());
                resReq.setAdditionalInfo(adInfoTemplate);
            }
        }

        UserProfile currentUser = GsonHelper.getInstance().getGson().fromJson(Keeper2.getUserProfile(), UserProfile.class);
        // A missing HealthInfo is replaced by an empty one, so analyzeHealth always gets a profile
        // with health info set.
        if (currentUser.getHealthInfo() == null) {
            HealthInfo healthInfo = new HealthInfo();
            currentUser.setHealthInfo(healthInfo);
        }
        // tempCollection is a scratch object for analyzeHealth. Its rrPeaks is read only for the
        // log line, so nothing from it reaches req.
        DataCollection tempCollection = new DataCollection();
        HealthcareManager.getInstance().analyzeHealth(dataCollection.realmGet$fileName(), currentUser, resReq, tempCollection);
        AppLogger.logDebug("UploadFileWebApi", "convertECGHealthMetaData, rrPeaks=" + tempCollection.realmGet$rrPeaks() + ", " +
                "getHealth=" + resReq.getHealth() + ", measureType=" + req.getType());

        return req;
    }

    /**
     * Leaves additional info and bio ID null and gives every list an empty ArrayList. With Gson's
     * default settings, as from GsonConverterFactory.create(), the nulls are left out of the
     * request JSON while the lists go out as empty arrays.
     */
    public static ResultDataRequest createDefaultResultData() {
        ResultDataRequest result = new ResultDataRequest();
        result.setAdditionalInfo(null);
        result.setBioId(null);
        Disease disease = new Disease();
        disease.setPac_indexes(new ArrayList<>());
        disease.setPvc_indexes(new ArrayList<>());
        result.setDisease(disease);
        HealthRequest health = new HealthRequest();
        health.setCardiacRiskScale(new ArrayList<>());
        health.setCardiacStrengthScale(new ArrayList<>());
        health.setFatigueScale(new ArrayList<>());
        result.setHealth(health);
        return result;
    }

    /**
     * createCommonParams returns a new map per call, so adding the file type and name here affects
     * no other request.
     */
    private static Map<String, Object> buildFileParams(String fileName, String fileType) {
        Map<String, Object> params = RetrofitProvider.createCommonParams();
        params.put("fileType", fileType);
        params.put("fileName", fileName);
        return params;
    }

    /**
     * First step of the chain. The zip path is built from the current user's ID, the collection's
     * directory and its creation time, and only the file name is sent. A 2xx response passes the
     * URIs to putFileToUrl with health-data upload on. Otherwise, or on an IOException, the
     * message goes to onFailure.
     */
    public static void uploadEcgFile(DataCollection collection, UploadCallback callback) {
        String userId = Keeper2.getUserId();

        try {
            String localPath = FileUtils.getEcgZipPath(userId, collection.realmGet$fileDir(), collection.realmGet$createdAt());
            String fileName = FileUtils.getFileNameFromPath(localPath);
            EcgUploadService webApi = RetrofitProvider.getPrimaryRetrofit().create(EcgUploadService.class);
            retrofit2.Response<PutURLModel> result = webApi.getFileUploadUri(Keeper2.getUserId(),
                    "com.normezo.mdmedical", buildFileParams(fileName, "ECG_HEALTH_DATA"), RetrofitProvider.getCommonHeaders()).execute();
            AppLogger.logDebug("UploadFileWebApi", "t:" + Thread.currentThread().getName());
            PutURLModel uploadUrl = result.body();
            if (result.isSuccessful()) {
                AppLogger.logDebug("UploadFileWebApi", "to upload file path:" + localPath);
                putFileToUrl(collection, localPath, uploadUrl, callback, true);
            } else {
                callback.onFailure(result.message());
                AppLogger.logInfo("UploadFileWebApi", "upload file:" + result.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        }

    }

    /**
     * Last step. rawDataURI is the download URI from the same PutURLModel whose upload URI
     * received the file, and objectName comes from the storage response. The user ID in the path
     * comes from the collection, not from Keeper2. In the chain started by uploadEcgFile, a 2xx
     * response here is the only way to reach onSuccess.
     */
    public static void uploadEcgHealthData(DataCollection collection, FileResponse fileRes, PutURLModel putURLModel, UploadCallback callback) {
        ECGHealthDataRequest healthRequest = new ECGHealthDataRequest();
        ECGHealthMetaData metaData = convertToMetaData(collection);
        metaData.setRawDataURI(putURLModel.getGetURI());
        healthRequest.setMetadata(metaData);
        healthRequest.setObjectName(fileRes.getObjectName());
        AppLogger.logDebug("UploadFileWebApi", "uploadECGHealthData, req=" + healthRequest);
        EcgUploadService service = RetrofitProvider.getPrimaryRetrofit().create(EcgUploadService.class);
        try {
            retrofit2.Response<ECGHealthDataResponse> result = service.postEcgHealthData(RetrofitProvider.getCommonHeaders(), collection.realmGet$userId(),
                    RetrofitProvider.createCommonParams(), healthRequest).execute();
            if (result.isSuccessful()) {
                callback.onSuccess();
            } else {
                callback.onFailure(result.message());
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        }

    }

    private static void putFileToUrl(DataCollection collection, String localPath, PutURLModel putURLModel, UploadCallback callback, boolean isUploadHealthData) {
        File file = new File(localPath);
        try (InputStream inputStream = new FileInputStream(file)) {
            // The buffer is sized from available(). A zero-length file skips the read loop and
            // sends an empty body.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            while (size > 0 && inputStream.read(buffer) != -1) {
                // read file
            }
            RequestBody uploadFileBody = RequestBody.create(MediaType.parse(""), buffer);
            EcgUploadService webApi = RetrofitProvider.getPrimaryRetrofit().create(EcgUploadService.class);
            retrofit2.Response<FileResponse> updateFileResult = webApi.putFile(putURLModel.getPutURI(), uploadFileBody).execute();
            AppLogger.logDebug("UploadFileWebApi", "t:" + Thread.currentThread().getName());
            if (updateFileResult.isSuccessful()) {
                if (isUploadHealthData) {
                    FileResponse fileResp = updateFileResult.body();
                    uploadEcgHealthData(collection, fileResp, putURLModel, callback);
                    AppLogger.logDebug("UploadFileWebApi", "fileResp info:" + updateFileResult.toString());
                } else {
                    callback.onSuccess();
                }
            } else {
                callback.onFailure(updateFileResult.message());
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
            AppLogger.logError("UploadFileWebApi", "upload failed:" + e.getMessage());
        }
    }
    /**
     * PUTs edited metadata for the user stored in Keeper2 without sending a file. The status is
     * reported to the callback as in the other calls.
     */
    public static void updateEcgHealthData(ECGHealthMetaData data, UploadCallback callback) {
        AppLogger.logDebug("UploadFileWebApi", "updateEcgHealthData, req=" + data);
        EcgUploadService service = RetrofitProvider.getPrimaryRetrofit().create(EcgUploadService.class);
        try {
            retrofit2.Response<ECGHealthDataResponse> result = service.putEcgHealthMetaData(RetrofitProvider.getCommonHeaders(), Keeper2.getUserId(),
                    RetrofitProvider.createCommonParams(), data).execute();
            if (result.isSuccessful()) {
                callback.onSuccess();
            } else {
                callback.onFailure(result.message());
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        }

    }

    /**
     * Returns new maps on each call, so filling one template never changes another. It holds a
     * "probe" map of ten fields and a top-level "rPeaksNum", all 0. convertToMetaData overwrites
     * rPeaksNum, measureSecond, groupId and rPeaksNums and leaves the rest at 0.
     */
    public static HashMap<String, Object> createProbeInfoTemplate() {
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> probe = new HashMap<>();

        probe.put("cardiacRisk", 0);
        probe.put("cardiacStrength", 0);
        probe.put("fatigue", 0);

        probe.put("hr", 0);
        probe.put("ansType", 0);
        probe.put("endSecondTime", 0);
        probe.put("measureSecond", 0);
        probe.put("noiseSecond", 0);
        probe.put("rPeaksNums", 0);
        probe.put("groupId", 0);

        map.put("probe", probe);
        map.put("rPeaksNum", 0);
        return map;
    }

    /**
     * Paths without a leading slash resolve under the base URL's path, while those starting with a
     * slash resolve from the host root. The two styles differ only when the base host has a path.
     */
    interface EcgUploadService {
        @retrofit2.http.GET("users/{userID}/apps/{appName}/fileUploadURIs")
        retrofit2.Call<PutURLModel> getFileUploadUri(@Path("userID") String userId,
                                        @Path("appName") String appName, @QueryMap Map<String, Object> params,
                                        @retrofit2.http.HeaderMap Map<String, String> headers);

        @PUT
        retrofit2.Call<FileResponse> putFile(@Url String fileUrl,
                                               @retrofit2.http.Body RequestBody body);

        @retrofit2.http.POST("/users/{userId}/ECGHealthData/upload")
        retrofit2.Call<ECGHealthDataResponse> postEcgHealthData(@retrofit2.http.HeaderMap Map<String, String> headerMap,
                                         @Path("userId") String userId,
                                         @QueryMap Map<String, Object> param,
                                         @retrofit2.http.Body ECGHealthDataRequest body);
        @PUT("/users/{userId}/ECGHealthData")
        retrofit2.Call<ECGHealthDataResponse> putEcgHealthMetaData(@retrofit2.http.HeaderMap Map<String, String> headerMap,
                                                                     @Path("userId") String userId,
                                                                     @QueryMap Map<String, Object> param,
                                                                     @retrofit2.http.Body ECGHealthMetaData body);
    }
}
