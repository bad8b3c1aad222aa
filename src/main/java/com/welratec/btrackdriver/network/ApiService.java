/*
 * Declares the server calls as a Retrofit interface in which every method posts a form-encoded
 * body to the same mobileservice path. The method field picks the operation on the server, so each
 * caller must pass the matching operation name. Replies come wrapped in ApiResponse, and the
 * RxJava 2 adapter that ApiClient registers supplies the Observable and Single types; no request
 * is sent until the result is subscribed to. Retrofit sends int, long and boolean arguments as
 * their string forms and leaves a null argument out of the body.
 */
package com.welratec.btrackdriver.network;

import io.reactivex.Observable;
import io.reactivex.Single;

import com.welratec.btrackdriver.model.DriverLogin;
import com.welratec.btrackdriver.model.PointList;
import com.welratec.btrackdriver.model.ServerConfig;
import com.welratec.btrackdriver.model.StopInfo;
import com.welratec.btrackdriver.model.TripInfo;
import com.welratec.btrackdriver.model.TripStatus;
import com.welratec.btrackdriver.model.TripStudents;
import com.welratec.btrackdriver.model.VehicleDevice;

import java.util.ArrayList;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {
    /**
     * Sends only the driver id; the TripInfo reply carries the next trip, today's trips and the
     * actual trip id.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<TripInfo>> getTripInfo(@Field("method") String method,
                                           @Field("DriverId") int driverId);
    /**
     * Needs both the trip id and the actual trip id, plus the trip type as a string; the reply
     * lists the stops as PointList details.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<PointList>> getPointList(@Field("method") String method,
                                             @Field("TripId") int tripId,
                                             @Field("ActualTripId") int actualTripId,
                                             @Field("TripType") String tripType);

    /**
     * Sends the driver, IMEI, vehicle, FcmKey, device type and package name, and gets back the
     * vehicle id and IMEI in VehicleDevice.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<VehicleDevice>> getDriverVehicle(@Field("method") String method,
                                                     @Field("DriverId") int driverId,
                                                     @Field("ImeiNo") String imeiNo,
                                                     @Field("VehicleId") int vehicleId,
                                                     @Field("FcmKey") String fcmKey,
                                                     @Field("DeviceType") String deviceType,
                                                     @Field("package") String packageName);

    /**
     * Positions go as strings in whatever format the caller builds, and the start time goes as a
     * long. The reply says whether the trip is running and which points were visited.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<TripStatus>> updateTripStatus(@Field("method") String method,
                                             @Field("ActualTripId") int actualTripId,
                                             @Field("CurrentLatLong") String currentLatLong,
                                             @Field("EndPointLatLong") String endPointLatLong,
                                             @Field("TripStartTime") long tripStartTime);


    /**
     * Raw ApiResponse, so DATA arrives untyped and callers read RESULT, MSG or LICENSE. The Logout
     * and IsLicenceCheck booleans are sent as the text true or false.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse> loginDriver(@Field("method") String method,
                                                       @Field("DriverId") int driverId,
                                                       @Field("MobileNumber") String mobileNumber,
                                                        @Field("ImeiNo") String imeiNo,
                                                        @Field("Password") String password,
                                                        @Field("OTP") String otp,
                                                        @Field("FcmKey") String fcmKey,
                                                        @Field("DeviceType") String deviceType,
                                                        @Field("ProjectId") String projectId,
                                                        @Field("package") String packageName,
                                                        @Field("VersionCode") String versionCode,
                                                        @Field("Type") String type,
                                                        @Field("PhoneBrand") String phoneBrand,
                                                        @Field("PhoneModel") String phoneModel,
                                                        @Field("OSVersion") String osVersion,
                                                        @Field("AppVersion") String appVersion,
                                                        @Field("VehicleId") int vehicleId,
                                                        @Field("IsLicenceCheck") boolean isLicenceCheck,
                                                        @Field("SchoolId") int schoolId,
                                                        @Field("Logout") boolean isLogout);

    /**
     * Takes a smaller set of the login fields, with no vehicle, school or licence-check fields,
     * and also returns an untyped reply.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse> logoutDriver(@Field("method") String method,
                                  @Field("DriverId") int driverId,
                                  @Field("MobileNumber") String mobileNumber,
                                  @Field("ImeiNo") String imeiNo,
                                  @Field("Password") String password,
                                  @Field("OTP") String otp,
                                  @Field("FcmKey") String fcmKey,
                                  @Field("DeviceType") String deviceType,
                                  @Field("Type") String type,
                                  @Field("package") String packageName,
                                  @Field("ProjectId") String projectId,
                                  @Field("VersionCode") String versionCode,
                                  @Field("Logout") boolean isLogout);

    /**
     * The activationkey field name is lower-case, unlike the others. DATA is a list of
     * ServerConfig entries, or null when the key is absent.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<ServerConfig>>> getServerConfigs(@Field("method") String method,
                                                              @Field("activationkey") String activationKey);

    /**
     * Looks a driver up by mobile number, IMEI and project id and returns DriverLogin inside DATA.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<DriverLogin>> getDriverLogin(@Field("method") String method,
                                      @Field("MobileNumber") String mobileNumber,
                                      @Field("ImeiNo") String imeiNo,
                                      @Field("ProjectId") String projectId);

    /**
     * A Single emits exactly one reply or an error. This call keys on point id and trip id.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<TripStudents>> getTripStudents(@Field("method") String method,
                                                   @Field("PointId") int pointId,
                                                   @Field("TripId") int tripId);
    /**
     * Same reply type as getTripStudents, but selected by definition id, student point id and
     * actual trip id.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<TripStudents>> getTripStudentsByPoint(@Field("method") String method,
                                                          @Field("TripDefinitionId") int tripDefinitionId,
                                                          @Field("StudentPointId") int studentPointId,
                                                          @Field("ActualTripId") int actualTripId);


    /**
     * Marks one student: the id goes as a string next to its QrCodeTag, and IsBoarding and
     * IsPresent go as true or false.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse> markStudentAttendance(@Field("method") String method,
                                           @Field("PointId") int pointId,
                                           @Field("TripId") int tripId,
                                           @Field("StudentId") String studentId,
                                           @Field("QrCodeTag") String tag,
                                           @Field("IsBoarding") boolean isBoarding,
                                           @Field("IsPresent") boolean isPresent);

    /**
     * Bulk variant keyed on the actual trip. The ids and tags travel as single strings built by
     * the caller, with one IsPresent value for all of them.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse> markStudentsPresent(@Field("method") String method,
                                         @Field("ActualTripId") int actualTripId,
                                         @Field("StudentIds") String studentIds,
                                         @Field("QrCodeTags") String tag,
                                         @Field("IsPresent") boolean isPresent);

    /**
     * Path and point coordinates and their times go as four caller-built strings; the reply is
     * untyped.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse> createTrip(@Field("method") String method,
                                @Field("TripName") String tripName,
                                @Field("DriverId") int driverId,
                                @Field("PathLatlong") String pathLatLong,
                                @Field("PointLatlong") String pointLatlong,
                                @Field("PathTime") String pathTime,
                                @Field("PointTime") String pointTime);

    /**
     * Every filter goes as a string except ActualTripId, and any null one is left out of the body.
     * DATA is a bare list of StudentInfo.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<ArrayList<TripStudents.StudentInfo>>> getStudentsList(@Field("method") String method,
                                                                          @Field("StudentName") String studentName,
                                                                          @Field("StudentPointId") String studentPointId,
                                                                          @Field("StudentIds") String studentIds,
                                                                          @Field("QrCodes") String qrCodes,
                                                                          @Field("ActualTripId") int actualTripId,
                                                                          @Field("DriverId") String driverId);
    /**
     * Needs only the actual trip id and returns the same TripStudents shape as the per-point
     * calls.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<TripStudents>> getActualTripStudents(@Field("method") String method,
                                                         @Field("ActualTripId") int actualTripId);

    /**
     * Returns a list of StopInfo for a trip definition and actual trip; StopInfo itself reports
     * "0" when students is missing.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Single<ApiResponse<ArrayList<StopInfo>>> getPointStops(@Field("method") String method,
                                                        @Field("TripDefinitionId") int tripDefinitionId,
                                                        @Field("ActualTripId") int actualTripId);
}
