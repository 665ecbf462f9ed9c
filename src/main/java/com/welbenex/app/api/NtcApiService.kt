/*
 * Declares the app's Retrofit HTTP endpoints as suspend functions, each returning Response, so
 * HTTP error codes come back as values for callers to check with isSuccessful, while network
 * failures still throw. Most calls take the Authorization header as a plain string and send it
 * unchanged, so callers must supply the complete header value. Radio status, radio schedule and
 * latest-important send no header at all. The notification calls make the header optional and
 * identify the device by installation_id. Paths have no leading slash, so they resolve beneath the
 * configured base URL.
 */
package com.welbenex.app.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NtcApiService {
    /**
     * Credentials go as a string map, so the keys are whatever the caller puts in. No token is
     * sent, because this call is what produces the AuthResponse.
     */
    @POST("login/mobile")
    suspend fun login(@Body credentials: Map<String, String>): Response<AuthResponse>

    /**
     * forgotPassword and resetPassword are also sent without a token and return only a
     * MessageResponse.
     */
    @POST("forgot-password")
    suspend fun forgotPassword(@Body data: Map<String, String>): Response<MessageResponse>

    @POST("reset-password")
    suspend fun resetPassword(@Body data: Map<String, String>): Response<MessageResponse>

    @GET("dashboard")
    suspend fun getDashboard(
        @Header("Authorization") token: String
    ): Response<DashboardResponse>

    @GET("me")
    suspend fun getMe(
        @Header("Authorization") token: String
    ): Response<User>

    /**
     * The body is Map<String, Any>, unlike the other string-only maps, so non-string values can be
     * sent here.
     */
    @POST("change-password")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Body data: Map<String, Any>
    ): Response<MessageResponse>

    /**
     * A null search is left out of the query string. Page starts at 1 and per_page defaults to
     * 100, so callers with more members must request further pages until current_page reaches
     * last_page.
     */
    @GET("members")
    suspend fun getMembers(
        @Header("Authorization") token: String,
        @Query("search") search: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 100
    ): Response<PaginatedResponse<Member>>

    @GET("members/{id}")
    suspend fun getMember(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<Member>

    /**
     * The mobile number goes as a query parameter, and the reply's match may be null.
     */
    @GET("people/lookup")
    suspend fun lookupPerson(
        @Header("Authorization") token: String,
        @Query("mobile") mobile: String
    ): Response<PersonLookupResponse>

    @POST("members")
    suspend fun storeMember(
        @Header("Authorization") token: String,
        @Body data: Map<String, String>
    ): Response<Member>

    @PUT("members/{id}")
    suspend fun updateMember(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Body data: Map<String, String>
    ): Response<Member>

    @DELETE("members/{id}")
    suspend fun deleteMember(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<MessageResponse>

    /**
     * New converts and visitors reuse Member as their record type and follow the same list, get,
     * store, update and delete shape as members, but their list calls have no search parameter.
     */
    @GET("new-converts")
    suspend fun getNewConverts(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 100
    ): Response<PaginatedResponse<Member>>

    @GET("new-converts/{id}")
    suspend fun getNewConvert(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<Member>

    @POST("new-converts")
    suspend fun storeNewConvert(
        @Header("Authorization") token: String,
        @Body data: Map<String, String>
    ): Response<Member>

    @PUT("new-converts/{id}")
    suspend fun updateNewConvert(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Body data: Map<String, String>
    ): Response<Member>

    @DELETE("new-converts/{id}")
    suspend fun deleteNewConvert(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<MessageResponse>

    /**
     * Conversion posts extra string fields and returns a ConversionResponse instead of a Member.
     */
    @POST("new-converts/{id}/convert-to-member")
    suspend fun convertNewConvert(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Body data: Map<String, String>
    ): Response<ConversionResponse>

    @GET("visitors")
    suspend fun getVisitors(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 100
    ): Response<PaginatedResponse<Member>>

    @GET("visitors/{id}")
    suspend fun getVisitor(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<Member>

    @POST("visitors")
    suspend fun storeVisitor(
        @Header("Authorization") token: String,
        @Body data: Map<String, String>
    ): Response<Member>

    @PUT("visitors/{id}")
    suspend fun updateVisitor(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Body data: Map<String, String>
    ): Response<Member>

    @DELETE("visitors/{id}")
    suspend fun deleteVisitor(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<MessageResponse>

    /**
     * Same conversion contract as convertNewConvert, applied to a visitor id.
     */
    @POST("visitors/{id}/convert-to-member")
    suspend fun convertVisitor(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Body data: Map<String, String>
    ): Response<ConversionResponse>

    @GET("sms/templates")
    suspend fun getSmsTemplates(
        @Header("Authorization") token: String
    ): Response<List<SmsTemplateItem>>

    /**
     * Templates arrive as a plain list, but requests arrive wrapped in PaginatedResponse. No page
     * parameter is sent, so the server picks which page comes back.
     */
    @GET("sms/requests")
    suspend fun getSmsRequests(
        @Header("Authorization") token: String
    ): Response<PaginatedResponse<SmsRequestItem>>

    /**
     * Estimate and create take the same body type, so the map built for an estimate can also be
     * posted to createSmsRequest.
     */
    @POST("sms/requests/estimate")
    suspend fun estimateSmsRequest(
        @Header("Authorization") token: String,
        @Body data: Map<String, String>
    ): Response<SmsEstimate>

    @POST("sms/requests")
    suspend fun createSmsRequest(
        @Header("Authorization") token: String,
        @Body data: Map<String, String>
    ): Response<SmsRequestCreated>

    /**
     * Search is required here, and results are an unpaged list of Member.
     */
    @GET("attendance/nfc/members")
    suspend fun searchNfcMembers(
        @Header("Authorization") token: String,
        @Query("search") search: String
    ): Response<List<Member>>

    /**
     * The NFC link and scan calls post typed request classes rather than string maps.
     */
    @POST("attendance/nfc/link")
    suspend fun linkNfcCard(
        @Header("Authorization") token: String,
        @Body data: NfcCardRequest
    ): Response<NfcLinkResponse>

    /**
     * A null service_id is omitted, leaving the server to choose which service to summarize.
     */
    @GET("attendance/nfc")
    suspend fun getNfcAttendanceSummary(
        @Header("Authorization") token: String,
        @Query("service_id") serviceId: Int? = null
    ): Response<NfcAttendanceSummary>

    @POST("attendance/nfc/scan")
    suspend fun scanNfcAttendance(
        @Header("Authorization") token: String,
        @Body data: NfcScanRequest
    ): Response<NfcScanResponse>

    /**
     * Radio status and schedule carry no Authorization header, so they can be called before login.
     */
    @GET("radio/status")
    suspend fun getRadioStatus(): Response<RadioStatusResponse>

    @GET("radio/schedule")
    suspend fun getRadioSchedule(): Response<RadioScheduleResponse>

    /**
     * The token defaults to null, and Retrofit then omits the header. installation_id is required,
     * so notifications can be fetched per device without a signed-in user.
     */
    @GET("notifications")
    suspend fun getAppNotifications(
        @Header("Authorization") token: String? = null,
        @Query("installation_id") installationId: String
    ): Response<AppNotificationListResponse>

    @GET("notifications/latest-important")
    suspend fun getLatestImportantAnnouncement(): Response<LatestImportantAnnouncementResponse>

    /**
     * The token is optional here, as in getAppNotifications, and the call also posts a string map
     * body.
     */
    @POST("notifications/{id}/read")
    suspend fun markNotificationRead(
        @Header("Authorization") token: String? = null,
        @Path("id") id: Int,
        @Body data: Map<String, String>
    ): Response<MessageResponse>

    /**
     * Registers installation_id and fcm_token, with or without a signed-in token. The reply type
     * is shared with updateNotificationPreferences.
     */
    @POST("notifications/device")
    suspend fun registerNotificationDevice(
        @Header("Authorization") token: String? = null,
        @Body data: NotificationDeviceRequest
    ): Response<NotificationDeviceResponse>

    /**
     * Sends only the three flags for an installation_id, without resending the FCM token.
     */
    @PUT("notifications/preferences")
    suspend fun updateNotificationPreferences(
        @Header("Authorization") token: String? = null,
        @Body data: NotificationPreferenceRequest
    ): Response<NotificationDeviceResponse>

    /**
     * Pulls 200 rows per page by default. A null until is omitted; otherwise it is sent as given,
     * so callers control its format.
     */
    @GET("sync/pull")
    suspend fun pullSync(
        @Header("Authorization") token: String,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 200,
        @Query("until") until: String? = null
    ): Response<SyncPullResponse>

    /**
     * Pushes one SyncPushRequest body and gets a SyncPushResponse back, with no paging.
     */
    @POST("sync/push")
    suspend fun pushSync(
        @Header("Authorization") token: String,
        @Body request: SyncPushRequest
    ): Response<SyncPushResponse>
}
