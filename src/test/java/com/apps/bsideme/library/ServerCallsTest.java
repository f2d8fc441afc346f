/*
 * Calls the client's server methods directly, each test first signing in through start() and then
 * checking both the value handed to the completion listener and what the backend recorded. Most
 * calls go through result, which turns a listener-style call into a blocking one; the celebrity
 * list uses its own two-method listener so that its failure path can be checked as well. Covered
 * here: moderated posts and votes, content items, audio questions and the interact list, the JSON
 * round trip of that list, post and event create, update and delete, and push id registration.
 * State is shared through the main and user fields and the inherited server.
 */
package com.apps.bsideme.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.JsonUtil;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.model.AttachedFile;
import com.apps.bsideme.clientmodule.model.AudioQuestionsWithContext;
import com.apps.bsideme.clientmodule.model.Celebrity;
import com.apps.bsideme.clientmodule.model.CelebrityContent;
import com.apps.bsideme.clientmodule.model.CelebrityContentWithContext;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.model.Event;
import com.apps.bsideme.clientmodule.model.InteractWithContext;
import com.apps.bsideme.clientmodule.model.PostsWithContext;
import com.apps.bsideme.clientmodule.model.ResultVote;
import com.apps.bsideme.clientmodule.model.VoteCostumeWithContext;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The public calls no screen of this app makes, each against the stand-in. */
public class ServerCallsTest extends LibraryTestCase {

    /**
     * Both set by start(); user is the signed-in account read for the activity and passed to each
     * static Server call.
     */
    private MainActivity main;
    private BsidemeUser user;

    private void start() throws Exception {
        main = startMain();
        user = AccountsHelper.getUSER(main);
    }

    /** Runs a call and waits for the value its listener gets. */
    @SuppressWarnings("unchecked")
    private static <T> T result(Consumer<Consumer<T>> call) {
        // The listener wraps the value in a one-element array so a null result still ends the
        // wait; the cast to T is unchecked, so a listener delivering another type fails only where
        // the caller uses the value.
        AtomicReference<Object[]> box = new AtomicReference<>();
        call.accept(v -> box.set(new Object[]{v}));
        waitFor(() -> box.get() != null);
        return (T) box.get()[0];
    }

    @Test
    public void moderatedCostumesVoteResultsWinnersAndCelebrities() throws Exception {
        start();
        // The boolean picks current posts when false and archived ones when true.
        PostsWithContext current = result(done -> main.loadModerated(null, "photo", false, done::accept));
        assertEquals(1, current.posts.size());
        assertEquals("My GGG costume", current.posts.get(0).text);
        PostsWithContext archived = result(done -> main.loadModerated(null, "photo", true, done::accept));
        assertEquals("102", archived.posts.get(0).id);

        VoteCostumeWithContext costumes = result(done -> Server.loadModeratedCostumes(main, user,
                RequestParametersHelper.setQueryParamsGetVoteCostumes(main.getAppId(), null, null), false, done::accept));
        assertEquals(2, costumes.getVoteCostumes().size());
        // End time in Unix seconds, one minute ahead; the vote result's context echoes it as text,
        // for example 1000000000 seconds now gives end 1000000060 and context "1000000060".
        long end = System.currentTimeMillis() / 1000 + 60;
        ResultVote votes = result(done -> Server.loadModeratedVoteResults(main, user,
                RequestParametersHelper.setQueryParamsGetVoteResults(main.getAppId(), null, 0L, Collections.singletonList(end)), false, done::accept));
        assertEquals(String.valueOf(end), votes.getResultVotes().get(0).getContext());
        assertEquals(2, votes.getResultVotes().get(0).getVoteCostumes().size());
        Map<String, Object> app = RequestParametersHelper.setQueryParamsGetVoteCostumes(main.getAppId(), null, null);
        // The explicit Boolean type argument lets the result unbox straight into assertTrue.
        assertTrue(this.<Boolean>result(done -> Server.getWinners(main, user, app, false, done::accept)));
        assertEquals(2, server.moderated().size());

        AtomicReference<Object> celebrities = new AtomicReference<>();
        // One reference holds either the list or the string "failed", so the wait ends on either
        // outcome and the cast below only holds on success.
        Server.LoadCelebritiesListCompleted listener = new Server.LoadCelebritiesListCompleted() {
            @Override public void loadCelebritiesListCompleted(ArrayList<Celebrity> list) { celebrities.set(list); }
            @Override public void loadCelebritiesListFailed() { celebrities.set("failed"); }
        };
        main.loadCelebrities(listener);
        waitFor(() -> celebrities.get() != null);
        assertEquals("Gennady Golovkin", ((List<Celebrity>) celebrities.get()).get(0).getName());
        // Without a network the call fails, says so and tells its failure callback.
        celebrities.set(null);
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.loadCelebrities(listener);
        waitFor(() -> celebrities.get() != null);
        assertEquals("failed", celebrities.get());
        assertEquals(main.getString(com.apps.bsideme.gennadygolovkin.R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentAudioQuestionsAndInteractList() throws Exception {
        start();
        CelebrityContentWithContext about = result(done -> Server.loadListOfCelebrityContent(main, user,
                RequestParametersHelper.setQueryParamsGetCelebrityContent(main.getAppId(), "en", "about", null, null, true), false, done::accept));
        assertEquals("About Gennady", about.getCelebrityContentList().get(0).getName());
        assertEquals("<h1>Team</h1>\n<p>Coach, promoter and sparring partners.</p>", about.getCelebrityContentList().get(1).getHtml());
        // Fetches a single content item by numeric id rather than a list by type.
        CelebrityContent career = result(done -> Server.loadCelebrityHtml(main, user, 5, false, done::accept));
        assertEquals("Career", career.getName());
        assertTrue(career.getHtml().contains("middleweight world champion"));

        // The vote-costume query map is reused as the app-scoped parameter map for both the audio
        // questions and the interact list.
        Map<String, Object> app = RequestParametersHelper.setQueryParamsGetVoteCostumes(main.getAppId(), null, null);
        AudioQuestionsWithContext questions = result(done -> Server.loadAudioQuestions(main, user, app, false, done::accept));
        assertEquals("201", questions.audioQuestions.get(0).id);
        assertTrue(questions.audioQuestions.get(0).audios.get(0).url.endsWith("question-201.wav"));
        InteractWithContext mine = result(done -> Server.loadInteractList(main, user, app, false, done::accept));
        assertEquals(2, mine.getInteractList().size());
        // The interact list puts the audio question first and the user's post second.
        assertEquals("201", mine.getInteractList().get(0).id);
        assertEquals("My GGG costume", mine.getInteractList().get(1).getText());
    }

    /** The interact list kept as JSON reads back with each item's star and voice message. */
    @Test
    public void theInteractListKeptAsJsonReadsBackTheSame() throws Exception {
        // Set before start so the data is already in place when the activity loads; the star goes
        // to uid "2", the signed-in user, which is why the post reads back as starred.
        server.moderated().get(0).put("starred_by", new ArrayList<>(Collections.singletonList("2")));
        start();
        Map<String, Object> app = RequestParametersHelper.setQueryParamsGetVoteCostumes(main.getAppId(), null, null);
        InteractWithContext mine = result(done -> Server.loadInteractList(main, user, app, false, done::accept));
        // Serialises the loaded list and parses it back, so the checks below cover the JSON
        // mapping of the star flag and the audio URLs.
        InteractWithContext kept = JsonUtil.getInstance().interactWithContextFromJson(JsonUtil.getInstance().interactWithContextToJson(mine));
        assertTrue(kept.getInteractList().get(1).isStarred());
        assertTrue(kept.getInteractList().get(0).audios.get(0).url.endsWith("question-201.wav"));
    }

    @Test
    public void newUpdatedAndDeletedPost() throws Exception {
        start();
        // A small picture file in the cache directory, to be sent as the post's attachment.
        File picture = new File(main.getCacheDir(), "mine.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        AttachedFile file = new AttachedFile();
        file.filePath = picture.getPath();
        file.mediaType = 1;
        ArrayList<AttachedFile> files = new ArrayList<>(Collections.singletonList(file));
        assertTrue(this.<Boolean>result(done -> Server.uploadNewPost(main, user, RequestParametersHelper.setQueryParamsNewPost(
                main.getAppId(), "Sparring with friends", null, null, null, null, files, null, null), false, done::accept)));
        // Finds the new post by its text; get() throws if the upload did not store it, and uid "2"
        // is the signed-in user.
        Map<String, Object> post = server.posts().stream().filter(p -> "Sparring with friends".equals(p.get("text"))).findFirst().get();
        assertEquals("2", post.get("uid"));
        BackendStub.Upload upload = server.uploads().get(0);
        assertEquals("mine.png", upload.fileName);
        String id = (String) post.get("id");

        AttachedFile gone = new AttachedFile();
        // The attachment to drop is named by "u" plus the upload's id and passed as the last list,
        // with an empty list of new files, so the post's pictures end up empty.
        gone.setId("u" + upload.id);
        assertTrue(this.<Boolean>result(done -> Server.updatePost(main, user, id, RequestParametersHelper.setQueryParamsUpdatePost(
                main.getAppId(), "Sparring, edited", null, null, null, null, new ArrayList<>(),
                new ArrayList<>(Collections.singletonList(gone))), false, done::accept)));
        assertEquals("Sparring, edited", server.post(id).get("text"));
        assertTrue(((List<?>) server.post(id).get("pictures")).isEmpty());

        assertTrue(this.<Boolean>result(done -> Server.deleteStatus(main, user, id,
                RequestParametersHelper.setQueryParamsDeleteStatus(null, null, null), false, done::accept)));
        // Deleting a post removes it from the backend entirely, unlike events below.
        assertNull(server.post(id));
    }

    @Test
    public void newUpdatedAndDeletedEvent() throws Exception {
        start();
        Event created = result(done -> Server.uploadNewEvent(main, user, RequestParametersHelper.setQueryParamsNewEvent(main.getAppId(),
                "2030-05-01", "Astana Arena", "Open sparring", "GGG Promotions", "http://tickets.example/ev9", "18:00", Event.TYPE_WEITERE),
                false, done::accept));
        assertEquals("Open sparring", created.getOccasion());
        String id = String.valueOf(created.getId());
        assertEquals("Astana Arena", server.event(id).get("location"));

        // Only the time is given; the null fields leave the stored event unchanged, as the
        // occasion check shows.
        Event updated = result(done -> Server.updateEvent(main, user, id, RequestParametersHelper.setQueryParamsUpdateEvent(
                null, null, null, null, null, "19:30", null), false, done::accept));
        assertEquals("19:30", updated.getTime());
        assertEquals("19:30", server.event(id).get("time"));
        assertEquals("Open sparring", server.event(id).get("occasion"));

        assertTrue(this.<Boolean>result(done -> Server.deleteEvent(main, user, id, null, false, done::accept)));
        // Deleting an event keeps its record and sets its deleted flag.
        assertEquals(true, server.event(id).get("deleted"));
    }

    @Test
    public void pushIdIsSentToTheServer() throws Exception {
        start();
        assertTrue(this.<Boolean>result(done -> Server.notifyServer(main, user,
                RequestParametersHelper.setQueryParamsNotifyServer("gcm-reg-7", "android", "en", main.getAppId()), false, done::accept)));
        // The backend stores the token with the sender's uid and the app id as celebrity_id; get()
        // throws if no entry with the token exists.
        Map<String, Object> push = server.pushIds().stream().filter(p -> "gcm-reg-7".equals(p.get("token"))).findFirst().get();
        assertEquals("2", push.get("uid"));
        assertEquals(main.getAppId(), push.get("celebrity_id"));
    }
}
