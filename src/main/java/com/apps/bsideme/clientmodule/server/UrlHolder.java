/*
 * Holds request parameter names, JSON field names and endpoint paths, plus static getters that
 * build absolute URLs by appending a path to SERVER_MAIN_URL. There is no per-instance state;
 * every getter builds its string only from constants and its arguments, so the base URL fixed when
 * the class loads decides where every request goes. Names ending in "[%d]" are String.format
 * templates for indexed form fields.
 */
package com.apps.bsideme.clientmodule.server;

public class UrlHolder {

    public static final String PARAM_CELEBITIES_APP = "app";
    public static final String PARAM_CELEBITIES_COUNT = "count";
    public static final String PARAM_CELEBITIES_OFFLINE = "offline";
    public static final String PARAM_CELEBITIES_LANGUAGE = "language";
    public static final String PARAM_CELEBITIES_CONTENT = "content";
    public static final String PARAM_CELEBITIES_CONTEXT = "context";
    public static final String PARAM_CELEBITIES_CONTENT_TYPE = "content_type";
    public static final String PARAM_CELEBITIES_BODY = "body";

    public static final String PARAM_VOUCHER_FULLINFO = "full";

    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_VERSION_NAME = "version";
    /**
     * Filled with an index before use, e.g. String.format(PARAM_AUDIO, 2) gives "audio[2]". The
     * other "[%d]" names work the same way.
     */
    public static final String PARAM_AUDIO = "audio[%d]";
    public static final String PARAM_VIDEO = "video[%d]";
    public static final String PARAM_PICTURES = "pictures[%d]";
    public static final String PARAM_TEASER_SOURCES = "teaser_sources[%d]";
    public static final String PARAM_TEASER_TEXT = "teaser_text";
    public static final String PARAM_MEDIA_ID = "media_ids[%d]";
    /**
     * The key actually sent for PARAM_PROJECT_ID is the literal "token".
     */
    public static final String PARAM_PROJECT_ID = "token";
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_DELETED = "deleted[%d]";
    public static final String PARAM_ARCHIVE = "archive";
    public static final String PARAM_CONTEXT = "context";
    public static final String PARAM_LATEST = "latest";
    public static final String PARAM_APP = "app";
    public static final String PARAM_UPDATE = "update";
    public static final String PARAM_START = "start";
    public static final String PARAM_END = "end";
    public static final String PARAM_FB_TOKEN = "fb_oauth_token";
    public static final String PARAM_TW_TOKEN = "tw_credential[oauth_token]";
    public static final String PARAM_TW_SECRET = "tw_credential[oauth_token_secret]";
    public static final String PARAM_MAIL = "mail";
    public static final String PARAM_PASSWORD = "pass";
    public static final String PARAM_FIELD_SALUTATION = "field_salutation";
    public static final String PARAM_FIRST_NAME = "field_first_name";
    public static final String PARAM_SECOND_NAME = "field_second_name";
    public static final String PARAM_BIRTHDAY = "field_birthday";
    public static final String PARAM_MAC_ADDRESS = "field_mac_address";
    public static final String PARAM_AUDIO_QUESTION_ID = "audio_question_id";
    public static final String PARAM_CELEBRITY_ID = "celebrity_id";
    public static final String PARAM_HASH = "hash";
    public static final String PARAM_APP_ID = "field_application_id";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_CHANGED = "changed";

    public static final String   EVENT_DATE = "date";
    public static final String   EVENT_LOCATION = "location";
    public static final String   EVENT_LINK = "link";
    public static final String   EVENT_ORGANIZERS = "organizers";
    public static final String   EVENT_TIME = "time";
    /**
     * DELETE_STATUS holds "event", the same text as EVENT and UPDATE_EVENTS.
     */
    public static final String   DELETE_STATUS = "event";
    public static final String   EVENT_TYPE = "type";
    public static final String   EVENT_OCCASION = "occasion";
    public static final String PARAM_TYPE_PHOTO_VALUE = "photo";
    public static final String PARAM_TYPE_VIDEO_VALUE = "video";
    /**
     * The two single type values above joined with a comma.
     */
    public static final String PARAM_TYPE_PHOTO_VIDEO_VALUE = "photo,video";

    private static final String CREATE_AUDIO_QUESTION = "audio_question/create";

    private static final String POST = "post";
    private static final String AUDIO_QUESTIONS = "audio_question";
    private static final String CELEBRITIES = "celebrity";
    private static final String COMMENTS = "comments";
    private static final String INTERACT = "user_content";
    private static final String STARS = "stars";
    private static final String LIKES = "likes";
    private static final String EVENT = "event";
    private static final String TWEET = "retweet";
    private static final String SHARE = "share";

    private static final String FORGOT_PASSWORD = "user/password_forgot";
    private static final String CHECK_CONNECTION = "system/check_connect/";
    private static final String LOGIN = "user/log_in";
    private static final String MODERATED = "moderated_status";
    public static final String VERSION_NUMBER = "2";
    private static final String CREATE_USER = "user/subscriber_create";
    private static final String NOTIFY_SERVER = "push_notifications";

    /**
     * The default base ends with "/api/", and each getter appends its path with no separator. A
     * bsideme.server value must therefore also end in a slash, otherwise getPostsUrl would yield
     * ".../apipost".
     */
    private static final String SERVER_MAIN_DOMAIN = "server.example";
    /**
     * The JVM property bsideme.server, when set, points the app at another server.
     */
    public static final String SERVER_MAIN_URL = System.getProperty("bsideme.server", "https://" + SERVER_MAIN_DOMAIN + "/api/");

    private static final String POSTS = "post";
    private static final String MODERATED_STATUS= "moderated_status";
    public static final String UPDATE_EVENTS = "event";
    private static final String VOUCHER = "voucher";
    private static final String VOUCHER_VALIDATE = "valid";

    /**
     * Parses SERVER_MAIN_URL as a URI and returns only the host, e.g. "server.example" for the
     * default. A property value that is not a valid URI makes URI.create throw
     * IllegalArgumentException, and one without a host part yields null.
     */
    public static String getDomain(){
        return java.net.URI.create(SERVER_MAIN_URL).getHost();
    }
    public static String getLoginUrl(){
        return SERVER_MAIN_URL + LOGIN;
    }

    public static String getPostsUrl(){
        return SERVER_MAIN_URL + POSTS;
    }

    public static String getModeratedUrl() {return SERVER_MAIN_URL + MODERATED_STATUS;}

    public static String getVoucherUrl() {return SERVER_MAIN_URL + VOUCHER;}

    public static String getCommentsUrl(String postId) {
        return String.format("%s%s/%s/%s", SERVER_MAIN_URL, POST, postId, COMMENTS);
    }

    public static String getAudioQuestionsUrl() {
        return SERVER_MAIN_URL + AUDIO_QUESTIONS;
    }

    public static String getInteractUrl() {
        return SERVER_MAIN_URL + INTERACT;
    }

    public static String getCelebritiesUrl() {
        return SERVER_MAIN_URL + CELEBRITIES;
    }

    /**
     * Formatting with "%s" returns the segment unchanged, so the result is the base plus
     * "content", e.g. ".../api/content".
     */
    public static String getCelebritiesContentUrl(){return SERVER_MAIN_URL + String.format("%s", CELEBITIES_CONTENT_SEGMENT); }

    /**
     * Appends the numeric id after a slash, e.g. 7 gives ".../api/content/7". Negative ids are not
     * rejected and appear with their minus sign.
     */
    public static String getCelebrityContent(int common_service_id){
        return getCelebritiesContentUrl() + "/" + common_service_id;
    }
    public static String getNewPostUrl(){ return SERVER_MAIN_URL + String.format("%s", POST);}

    public static String getNewEventUrl(){ return SERVER_MAIN_URL + String.format("%s", EVENT);}

    /**
     * uuid "abc" gives ".../api/event/abc/update". A null uuid is formatted as the text "null"
     * rather than throwing.
     */
    public static String getUpdateEventUrl(String uuid){ return SERVER_MAIN_URL + String.format("%s/%s/%s",EVENT, uuid, UPDATE_SEGMENT);}

    public static String getUpdatePostUrl(String uuid){ return SERVER_MAIN_URL + String.format("%s/%s/%s", POST, uuid, UPDATE_SEGMENT);}

    public static String getCreateAudioQuestionUrl(){return SERVER_MAIN_URL + CREATE_AUDIO_QUESTION;}

    public static String getActionStarUrl(String postId){return SERVER_MAIN_URL + String.format("%s/%s/%s", POST, postId, STARS);}

    public static String getActionLikeUrl(String postId){ return SERVER_MAIN_URL + String.format("%s/%s/%s", POST, postId, LIKES);}

    public static String getActionTweetUrl(String postId){ return SERVER_MAIN_URL + String.format("%s/%s/%s", POST, postId, TWEET);}

    public static String getActionShareUrl(String postId){ return SERVER_MAIN_URL + String.format("%s/%s/%s", POST, postId, SHARE);}

    public static String getSendCommentUrl(String postId){ return SERVER_MAIN_URL + String.format("%s/%s/%s", POST, postId, COMMENTS);}

    public static String getForgotPasswordUrl(){ return SERVER_MAIN_URL + String.format("%s", FORGOT_PASSWORD);}

    /**
     * The stored path already ends in "/", so this URL keeps a trailing slash, as do
     * getDeleteStatusUrl and getDeleteEventUrl.
     */
    public static String getCheckConnectionUrl(){ return SERVER_MAIN_URL + String.format("%s", CHECK_CONNECTION);}

    /**
     * getUploadCostumeUrl, getWinnersUrl and getModeratedUrl all resolve to the same
     * moderated_status endpoint.
     */
    public static String getUploadCostumeUrl(){ return SERVER_MAIN_URL + String.format("%s", MODERATED);}

    public static String getWinnersUrl(){ return SERVER_MAIN_URL + String.format("%s", MODERATED);}

    public static String getCreateUserUrl(){ return SERVER_MAIN_URL + String.format("%s", CREATE_USER);}

    public static String getNotifyServerUrl(){ return SERVER_MAIN_URL + String.format("%s", NOTIFY_SERVER);}

    /**
     * The voucher number goes between the voucher path and "valid", e.g. "123" gives
     * ".../api/voucher/123/valid". It is inserted as given, without URL encoding.
     */
    public static String getActivateVoucherUrl(String number) {return SERVER_MAIN_URL + String.format("%s/%s/%s", VOUCHER, number, VOUCHER_VALIDATE);}

    public static String getUpdateEventsUrl() {return SERVER_MAIN_URL + String.format("%s", UPDATE_EVENTS);}

    public static String getDeleteStatusUrl(String uuid){ return SERVER_MAIN_URL + String.format("%s/%s/", POST, uuid);}

    public static String getDeleteEventUrl(String uuid){ return SERVER_MAIN_URL + String.format("%s/%s/", EVENT, uuid);}

    /**
     * Constants with literal values are compile-time constants, so declaring them after the
     * getters that use them does not change the built URLs.
     */
    private static final String UPDATE_SEGMENT = "update";
    private static final String CELEBITIES_CONTENT_SEGMENT = "content";
}
