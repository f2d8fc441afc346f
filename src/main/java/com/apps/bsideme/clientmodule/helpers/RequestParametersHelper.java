/*
 * Builds the parameter maps for the app's server requests: each method returns a new HashMap whose
 * keys are the server's field names and whose values are strings, numbers, booleans or File
 * objects to upload. Optional values are usually left out when null or empty rather than sent
 * blank. List inputs become indexed keys such as pictures[0] and pictures[1], or a single
 * comma-joined string. Several builders reuse others and then add keys: the filtered-posts,
 * update-event, update-post and celebrity-content variants start from a sibling's map. The caller
 * owns the returned map and may add to it.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.text.TextUtils;

import com.apps.bsideme.clientmodule.model.AttachedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestParametersHelper {
    /**
     * TextUtils.isEmpty treats both null and "" as missing, so those keys are absent from the map
     * instead of being sent empty; with all three empty the map is empty.
     */
    public static Map<String, Object> setQueryParams(String context, String app, String type) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(type)) {
            params.put("type", type);
        }

        if (!TextUtils.isEmpty(app)) {
            params.put("app", app);
        }

        if (!TextUtils.isEmpty(context)) {
            params.put("context", context);
        }

        return params;
    }

    /**
     * Starts from the setQueryParams map and always adds a source value, even when no filter list
     * is given.
     */
    public static Map<String, Object> setQueryParamsFilteredPosts(String context, String app,
                                                                  String type, List<String> filteredPosts) {
        Map<String, Object> params = setQueryParams(context, app, type);

        String source = "bside-me";

        // if we have list of specified src to include
        // than parse the list, and add it to source query
        if (filteredPosts != null &&  filteredPosts.isEmpty() == false) {
            for (String src : filteredPosts) {
                // Each entry is appended after a comma, so the list ["a","b"] gives the fixed
                // default followed by ",a,b". A null or empty list leaves only the default, and
                // entries are not checked, so a null element appends "null".
                source += "," + src;
            }
        }


        params.put("source",source);

        return params;
    }

    /**
     * Repeats the setQueryParams checks rather than calling it, then adds archive as a Boolean
     * object, not a string, whenever it is non-null; false is still sent.
     */
    public static Map<String, Object> setQueryParamsModeratedStatus(String context, String app,
                                                                  String type,Boolean archive) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(type)) {
            params.put("type", type);
        }

        if (!TextUtils.isEmpty(app)) {
            params.put("app", app);
        }

        if (!TextUtils.isEmpty(context)) {
            params.put("context", context);
        }

        if(archive!=null)
            params.put("archive", archive);

        return params;
    }



    public static Map<String, Object> setQueryParamsGetCelebrityContent(String app_id, String language, String content_type,
                                                                        String context, Integer count, Boolean body) {
        // Passes null for offline, so this variant never includes the offline key.
        return setQueryParamsGetCelebrityContentOffline(app_id, language, content_type, context, count, body, null);
    }

    public static Map<String, Object> setQueryParamsGetCelebrityContentOffline(String app_id, String language, String content_type,
                                                                        String context, Integer count, Boolean body, Boolean offline) {
        Map<String, Object> params = new HashMap<String, Object>();

        // These three keys are always put, even when the argument is null, so the map can hold
        // null values. The optional fields below are checked only for null, so unlike
        // setQueryParams an empty context string is still sent.
        params.put("app", app_id);
        params.put("language", language);
        params.put("content_type", content_type);

        if (context != null) {
            params.put("context", context);
        }

        if (count != null) {
            params.put("count", count);
        }

        if (body != null) {
            params.put("body", body);
        }

        if (offline != null) {
            params.put("offline", offline);
        }

        return params;
    }

    /**
     * attachedFiles must not be null because its size is read directly, while teaser_src may be
     * null. text is always put, even when null or empty.
     */
    public static Map<String, Object> setQueryParamsNewPost(String celebrity_id, String text,
                                                            String source, String fb_token,
                                                            String tw_token, String tw_secret, ArrayList<AttachedFile> attachedFiles, String teaser_text, List<String> teaser_src) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(celebrity_id)) {
            params.put("celebrity_id", celebrity_id);
        }

        params.put("text", text);

        if (!TextUtils.isEmpty(source)) {
            params.put("source", source);
        }

        if (!TextUtils.isEmpty(fb_token)) {
            params.put("fb_oauth_token", fb_token);
        }

        if (!TextUtils.isEmpty(tw_token)) {
            params.put("tw_credential[oauth_token]", tw_token);
        }

        if (!TextUtils.isEmpty(tw_secret)) {
            params.put("tw_credential[oauth_token_secret]", tw_secret);
        }

        // Media types: 1 = picture, 2 = video, 3 = audio, anything else carries a media id
        int picturesId = 0;
        int videosId = 0;
        int ids = 0;

        // Pictures and videos keep separate counters, so indices are dense per kind: the types [1,
        // 2, 1] give pictures[0], video[0] and pictures[1]. Each file is wrapped in a File built
        // from its filePath.
        for (int i = 0; i < attachedFiles.size(); i++) {
            if (attachedFiles.get(i).mediaType == 1) {
                params.put(String.format("pictures[%d]", picturesId),
                        new File(attachedFiles.get(i).filePath));
                picturesId++;
            } else if (attachedFiles.get(i).mediaType == 2) {
                params.put(String.format("video[%d]", videosId),
                        new File(attachedFiles.get(i).filePath));
                videosId++;
            } else if (attachedFiles.get(i).mediaType == 3) {
                // A single key is used, so with several type 3 entries only the last one's audioId
                // remains in the map.
                params.put("audio_question_id", attachedFiles.get(i).audioId);
            } else {
                String id = attachedFiles.get(i).getMediaId();
                // Skip entries without a media id so that no empty
                // media_ids value is sent.
                if (id!= null && !TextUtils.isEmpty(id)) {
                    // The media_ids counter advances only for entries that were added, so skipped
                    // entries leave no gaps in the indices.
                    params.put(String.format("media_ids[%d]", ids), id);
                    ids++;
                }
            }
        }

        if (!TextUtils.isEmpty(teaser_text)) {
            params.put("teaser_text", teaser_text);
        }

        // Sources are indexed by list position; a null list adds nothing, and null elements are
        // put as null values.
        int srcs = 0;
        if (teaser_src != null) {
            for (String src : teaser_src) {
                params.put(String.format("teaser_sources[%d]", srcs), src);
                srcs++;
            }
        }


        return params;
    }

    public static Map<String, Object> setQueryParamsNewEvent(String celebrity_id,
                                                             String date, String location,
                                                             String occasion, String organizers,
                                                             String link, String time,String type) {

        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(celebrity_id)) {
            params.put("celebrity_id", celebrity_id);
        }

        if (!TextUtils.isEmpty(date)) {
            params.put("date", date);
        }

        if (!TextUtils.isEmpty(location)) {
            params.put("location", location);
        }

        if (!TextUtils.isEmpty(occasion)) {
            params.put("occasion", occasion);
        }

        if (!TextUtils.isEmpty(organizers)) {
            params.put("organizers",organizers);
        }

        if (!TextUtils.isEmpty(link)) {
            params.put("link",link);
        }

        if (!TextUtils.isEmpty(time)) {
            params.put("time",time);
        }

        if (!TextUtils.isEmpty(type)) {
            params.put("type",type);
        }
        return params;
    }

    public static Map<String, Object> setQueryParamsUpdateEvent(String date, String location,
                                                             String occasion, String organizers,
                                                             String link, String time,String type) {
        // Passing null for celebrity_id means an updated event never carries that key; the other
        // fields follow the same empty-value rules as a new event.
        return setQueryParamsNewEvent(null, date, location,
                occasion, organizers, link, time, type);
    }

    public static Map<String, Object> setQueryParamsUpdatePost(String celebrity_id, String text,
                                                            String source, String fb_token,
                                                            String tw_token, String tw_secret,
                                                            ArrayList<AttachedFile> files,
                                                            ArrayList<AttachedFile> deleted) {
        Map<String, Object> params = new HashMap<String, Object>();

        // The map built by setQueryParamsNewPost replaces the empty one; teaser text and teaser
        // sources are passed as null, so an update never sends them.
        params = setQueryParamsNewPost(celebrity_id, text,
                source, fb_token, tw_token, tw_secret, files, null, null);

        int idDeleted = 0;

        // deleted must not be null. Each removed file adds deleted[n] holding its getId(),
        // numbered in list order from 0.
        for (AttachedFile file : deleted) {
            params.put(String.format("deleted[%d]", idDeleted),file.getId());
            idDeleted++;
        }


        return params;
    }

    /**
     * The app argument is sent under the celebrity_id key, and text is always put even when null.
     */
    public static Map<String, Object> setQueryParamsUploadCostume(String app, String text,
                                                            ArrayList<AttachedFile> files) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(app)) {
            params.put("celebrity_id", app);
        }

        params.put("text", text);

        // Media types: 1 = picture, 2 = video
        int picturesId = 0;
        int videosId = 0;

        // A null or empty list is tolerated here, unlike in setQueryParamsNewPost. Files of any
        // type other than 1 or 2 are silently ignored.
        if (files != null && files.isEmpty() == false) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).mediaType == 1) {
                    params.put(String.format("pictures[%d]", picturesId),
                            new File(files.get(i).filePath));
                    picturesId++;
                } else if (files.get(i).mediaType == 2) {
                    params.put(String.format("video[%d]", videosId),
                            new File(files.get(i).filePath));
                    videosId++;
                }
            }
        }

        return params;
    }

    public static Map<String, Object> setQueryParamsGetVoteResults(String app, Integer count, Long start, List<Long> ends) {
        Map<String, Object> params = new HashMap<String, Object>();

        // app is always put, even when null.
        params.put("app", app);

        if (start != null) {
            params.put("start",start);
        }

        // The empty-list check guarantees at least one trailing comma, so the substring below
        // never runs on an empty string. For ends [10, 20, 30] the loop builds "10,20,30," and the
        // trim gives "10,20,30".
        if (ends != null && ends.isEmpty() == false) {
            String endsCsv = "";
            for (Long end : ends) {
                endsCsv += end.toString() + ",";
            }

            // Remove last ','
            endsCsv = endsCsv.substring(0,endsCsv.length() - 1);

            params.put("end",endsCsv);
        }

        if (count != null) {
            params.put("count",count);
        }

        return params;
    }

    public static Map<String, Object> setQueryParamsGetVouchers(String app, String language,
                                                                String context, Integer count,
                                                                Boolean full) {

        Map<String, Object> params = new HashMap<String, Object>();

        // app and language are always present; the rest are added only when non-null.
        params.put("app", app);
        params.put("language", language);

        if (context != null) {
            params.put("context",context);
        }

        if (count != null) {
            params.put("count",count);
        }

        if (full != null) {
            // full is sent as the string "true" or "false", whereas the moderated-status builder
            // puts archive as a Boolean object.
            params.put("full",full.toString());
        }

        return params;
    }

    /**
     * Here context is an Integer and is included whenever it is non-null, including zero.
     */
    public static Map<String, Object> setQueryParamsGetVoteCostumes(String app, Integer context,
                                                                Integer count) {

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("app", app);

        if (context != null) {
            params.put("context",context);
        }

        if (count != null) {
            params.put("count",count);
        }


        return params;
    }


    /**
     * audioList must not be null. Every entry becomes files[i] by its list position, whatever its
     * media type, wrapped in a File from its filePath.
     */
    public static Map<String, Object> setQueryParamsNewVoiceMail(String app, String device_id,
                                                                 String hash,
                                                                 List<AttachedFile> audioList) {
        Map<String, Object> voiceMailParams = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(app)) {
            voiceMailParams.put("field_application_id", app);
        }

        if (!TextUtils.isEmpty(device_id)) {
            voiceMailParams.put("field_mac_address", device_id);
        }

        if (!TextUtils.isEmpty(hash)) {
            voiceMailParams.put("hash", hash);
        }

        for (int i = 0; i < audioList.size(); i++) {
            voiceMailParams.put(String.format("files[%d]", i), new File(audioList.get(i).filePath));
        }

        return voiceMailParams;
    }

    /**
     * Returns an empty map when the token is null or empty.
     */
    public static Map<String, Object> setQueryParamsLikeIt(String fb_token) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(fb_token)) {
            params.put("fb_oauth_token",fb_token);
        }

        return params;
    }

    /**
     * Token and secret are checked separately, so only one of them may be present.
     */
    public static Map<String, Object> setQueryParamsTweetIt(String twToken, String twSecret) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(twToken)) {
            params.put("tw_credential[oauth_token]",twToken);
        }

        if (!TextUtils.isEmpty(twSecret)) {
            params.put("tw_credential[oauth_token_secret]",twSecret);
        }

        return params;
    }

    public static Map<String, Object> setQueryParamsShareIt(String fbToken) {
        Map<String, Object> params = new HashMap<String, Object> ();

        if (!TextUtils.isEmpty(fbToken)) {
            params.put("fb_oauth_token",fbToken);
        }

        return params;
    }

    /**
     * text is always put, while the social credentials use the same keys and empty checks as the
     * other post builders.
     */
    public static Map<String, Object> setQueryParamsNewComment(String text,
                                                               String fb_token, String tw_token,String tw_secret) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("text", text);

        if (!TextUtils.isEmpty(fb_token)) {
            params.put("fb_oauth_token",fb_token);
        }

        if (!TextUtils.isEmpty(tw_token)) {
            params.put("tw_credential[oauth_token]",tw_token);
        }

        if (!TextUtils.isEmpty(tw_secret)) {
            params.put("tw_credential[oauth_token_secret]",tw_secret);
        }

        return params;
    }

    public static Map<String, Object> setQueryParamsLastPost(String app) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(app)) {
            params.put("app", app);
        }

        // latest is always added, whether or not app is present.
        params.put("latest","");

        return params;
    }

    /**
     * The first and second names map to the field_first_name and field_second_name keys; each
     * value is dropped when empty.
     */
    public static Map<String, Object> setQueryParamsCreateUser(String name,
                                                               String mail, String firstName, String secondName, String language) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(name)) {
            params.put("name", name);
        }

        if (!TextUtils.isEmpty(mail)) {
            params.put("mail", mail);
        }

        if (!TextUtils.isEmpty(firstName)) {
            params.put("field_first_name", firstName);
        }

        if (!TextUtils.isEmpty(secondName)) {
            params.put("field_second_name", secondName);
        }

        if (!TextUtils.isEmpty(language)) {
            params.put("language", language);
        }

        return params;
    }

    public static Map<String, Object> setQueryParamsNotifyServer(String token, String type,
                                                                 String language, String app_id) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }

        if (!TextUtils.isEmpty(token)) {
            params.put("type", type);
        }

        if (!TextUtils.isEmpty(token)) {
            params.put("language", language);
        }

        if (!TextUtils.isEmpty(token)) {
            params.put("celebrity_id", app_id);
        }

        return params;
    }

    /**
     * Returns an empty map when device is null or empty.
     */
    public static Map<String, Object> setQueryParamsActivateVoucher(String device) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(device)) {
            params.put("device_id", device);
        }

        return params;
    }


    /**
     * Strings are dropped when empty, and count is dropped only when null, so a count of zero is
     * still sent.
     */
    public static Map<String, Object> setQueryParamsUpdateEvents(String app, String changed, Integer count, String context) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(app)) {
            params.put("app", app);
        }

        if (!TextUtils.isEmpty(changed)) {
            params.put("changed", changed);
        }

        if (!TextUtils.isEmpty(context)) {
            params.put("context", context);
        }

        if (count != null) {
            params.put("count",count);
        }

        return params;
    }

    /**
     * Uses the same credential keys as setQueryParamsNewComment, but without any text.
     */
    public static Map<String, Object> setQueryParamsDeleteStatus(String fb_oauth_token, String tw_credential_token,
                                                                 String tw_credential_token_secret) {
        Map<String, Object> params = new HashMap<String, Object>();

        if (!TextUtils.isEmpty(fb_oauth_token)) {
            params.put("fb_oauth_token", fb_oauth_token);
        }

        if (!TextUtils.isEmpty(tw_credential_token)) {
            params.put("tw_credential[oauth_token]", tw_credential_token);
        }

        if (!TextUtils.isEmpty(tw_credential_token_secret)) {
            params.put("tw_credential[oauth_token_secret]", tw_credential_token_secret);
        }


        return params;
    }
}
