/*
 * Drives PortalSession against PortalStubServer. Each test gets a fresh session because setUp
 * resets preferences, the singleton and sign-in through PortalFixture. Recorder implements each
 * callback the tests use and releases a one-shot latch on the first answer. Tests then check the
 * result or error code it captured. The tests cover the desk-key fetch ahead of other requests,
 * how fetch and sign-in failures reach callbacks, setUser and installation-id calls, and the
 * upload and download helpers.
 */
package com.zoho.desk.asap.api.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zoho.accounts.clientframework.SignInClient;
import com.zoho.desk.asap.api.PortalFixture;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.HCPreferences;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Response;
import stubs.portal.PortalStubServer;

@RunWith(RobolectricTestRunner.class)
public class PortalSessionTest {
    /**
     * The desk key the server returns for the app PortalFixture configures; it is expected both in
     * preferences and from fetchDeskKey once the first request has run.
     */
    private static final String DESK_KEY = "dk-7001-40001";
    private Context context;
    private PortalStubServer server;
    private PortalSession session;
    private ZohoDeskPrefUtil prefs;

    /** Records the first answer of any portal callback; the calls answer on OkHttp's threads. */
    static class Recorder implements ZDPortalCallback.SetUserCallback, ZDPortalCallback.HCPrefCallback,
            ZDPortalCallback.InstallationIdCallback, ZDPortalCallback.DownloadAttachmentCallback,
            ZDPortalCallback.UploadAttachmentCallback {
        /**
         * The latch has a count of one, so await returns on the first answer or exception. Later
         * answers still overwrite result or raise errors without blocking anyone.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object result;
        volatile ZDPortalException error;
        /**
         * Counts every onException call, so a test can assert that a failure was reported exactly
         * once.
         */
        volatile int errors;
        /**
         * Set so that onAttachmentDownloaded throws; this checks that DownloadHandler turns a
         * failing consumer into an error callback.
         */
        boolean failOnDownload;

        /**
         * Only the first error is kept, while errors still counts each one.
         */
        public void onException(ZDPortalException e) { if (error == null) error = e; errors++; done.countDown(); }
        public void onUserSetSuccess() { answer(true); }
        public void onHCPrefDownloaded(HCPreferences preferences) { answer(preferences); }
        public void onInstallationIdFetched(String id) { answer(id); }
        public void onAttachmentDownloaded(InputStream stream) {
            if (failOnDownload) throw new IllegalStateException("cannot save");
            answer(stream);
        }
        private void answer(Object value) { result = value; done.countDown(); }

        Recorder await() throws InterruptedException {
            // Fails with "no answer" if no callback arrives within 10 seconds.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // PortalFixture clears preferences, nulls the PortalSession singleton and signs out, so
        // getInstance builds a new session bound to this server.
        server = PortalFixture.start(context);
        session = PortalSession.getInstance(context);
        // This is the session's own preference helper, so edits made through it change what the
        // session reads next.
        prefs = session.prefUtil;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void hcPreferencesComeAfterTheDeskKeyIsFetchedAndStored() throws Exception {
        Recorder r = new Recorder();
        // runAfterFetch fetches and stores the desk key before running the preferences request.
        session.runAfterFetch(new HcPrefRequest(session, null, r, r), false, false);
        assertTrue(r.await().result instanceof HCPreferences);
        assertEquals(DESK_KEY, prefs.getDeskKey());
        assertEquals(DESK_KEY, session.fetchDeskKey());

        // The desk key is already stored, so the next request uses it with an hcId the server does
        // not know and gets 404.
        prefs.getPrefInstance().edit().putString("hcId", "hc-other").commit();
        Recorder unknown = new Recorder();
        session.runAfterFetch(new HcPrefRequest(session, null, unknown, unknown), false, false);
        assertEquals(404, unknown.await().error.getErrorCode());
    }

    @Test
    public void deskKeyFailuresReachTheTaskCallback() throws Exception {
        // With an appId the server has no app for, the desk-key fetch fails with 400, and that
        // failure reaches setUser's callback.
        prefs.getPrefInstance().edit().putString("appId", "40002").commit();
        Recorder unknownApp = new Recorder();
        session.setUser(unknownApp);
        assertEquals(400, unknownApp.await().error.getErrorCode());

        // With no active network, setUser answers with code 101, and errors == 1 shows it was
        // delivered once.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Recorder offline = new Recorder();
        session.setUser(offline);
        assertEquals(101, offline.await().error.getErrorCode());
        assertEquals(1, offline.errors);

        // no callback for the base errors: the preferences request only logs the 101
        Recorder prefsOnly = new Recorder();
        // The first callback is null, so the 101 has no receiver. prefsOnly never hears of it and
        // is not awaited, because no answer comes.
        session.runAfterFetch(new HcPrefRequest(session, null, null, prefsOnly), false, false);
        assertEquals(0, prefsOnly.errors);
    }

    @Test
    public void tasksNeedingSignInGet403WithoutAToken() throws Exception {
        Recorder signedOut = new Recorder();
        // Nobody is signed in, so setUser fails with 403 before any request.
        session.setUser(signedOut);
        assertEquals(403, signedOut.await().error.getErrorCode());

        // the portal still holds a user, but the sign-in client has no token to give
        prefs.getPrefInstance().edit().putString("userId", "9001").commit();
        Recorder refused = new Recorder();
        // getInstallationId needs a token even though a userId is stored, so it also ends in 403.
        session.getInstallationId(refused);
        assertEquals(403, refused.await().error.getErrorCode());

        // signed out and offline: the 403 is the call's one answer, not followed by a 101
        prefs.getPrefInstance().edit().remove("userId").commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Recorder offline = new Recorder();
        session.setUser(offline);
        assertEquals(403, offline.await().error.getErrorCode());
        assertEquals(1, offline.errors);
    }

    @Test
    public void setUserStoresTheSignedInUsersProfile() throws Exception {
        // tok-ann is the sign-in token whose portal user is stored as id 9001.
        SignInClient.signIn("tok-ann");
        Recorder r = new Recorder();
        session.setUser(r);
        assertEquals(true, r.await().result);
        assertEquals("9001", prefs.getCurrentUserID());
        assertTrue(prefs.isUserSignedIn());
    }

    @Test
    public void setUserWithoutUserDetailsReportsAndRemovesTheUser() throws Exception {
        // tok-raj signs in an account with no portal user; the error message names that account's
        // email.
        SignInClient.signIn("tok-raj");
        Recorder r = new Recorder();
        session.setUser(r);
        assertEquals("No portal user for raj@example.com", r.await().error.getMessage());
        // the handler removes the user right after telling the callback, on the same thread
        long end = System.currentTimeMillis() + 5000;
        while (SignInClient.isSignedIn() && System.currentTimeMillis() < end) Thread.sleep(5);
        // Polls for up to 5 seconds, because sign-out happens after the callback has already
        // released the latch.
        assertFalse(SignInClient.isSignedIn());
        assertFalse(prefs.isUserSignedIn());
    }

    @Test
    public void installationIdIsFetchedForTheSignedInUser() throws Exception {
        SignInClient.signIn("tok-ann");
        Recorder r = new Recorder();
        session.getInstallationId(r);
        // The installation id comes back as "inst-" followed by digits.
        assertTrue(String.valueOf(r.await().result).matches("inst-\\d+"));
    }

    @Test
    public void uploadAndDownloadPlumbing() throws Exception {
        Recorder missing = new Recorder();
        // validateUploadFile answers on the calling thread, so the 105 for the absent file is
        // checked without await.
        PortalSession.validateUploadFile(missing, new File(context.getCacheDir(), "absent.png"));
        assertEquals(105, missing.error.getErrorCode());

        // The upper-case "PNG" extension still yields the image/png content type checked below.
        File file = new File(context.getCacheDir(), "receipt.PNG");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The desk key is placed straight in preferences instead of being fetched.
        prefs.setDeskKey(DESK_KEY);
        Recorder r = new Recorder();
        PortalSession.MultipartUploadTask upload = session.new MultipartUploadTask(null, r, file);
        session.runAfterFetch(upload, false, true);
        // The task keeps the body it built. Its first part carries the three bytes written above,
        // with the type taken from the extension.
        MultipartBody.Part part = ((MultipartBody) upload.requestBody).part(0);
        assertEquals("image/png", part.body().contentType().toString());
        assertEquals(3, part.body().contentLength());

        Recorder got = new Recorder();
        // DownloadHandler is driven directly with a success response, so no network call is
        // involved and the stream reaches the callback at once.
        session.new DownloadHandler(got).onResponse(null, Response.success(ResponseBody.create("file bytes", null)));
        assertEquals("file bytes", new String(((InputStream) got.result).readAllBytes()));

        Recorder failing = new Recorder();
        failing.failOnDownload = true;
        session.new DownloadHandler(failing).onResponse(null, Response.success(ResponseBody.create("x", null)));
        // The exception thrown by the consumer is reported as error code 103 instead of escaping
        // onResponse.
        assertEquals(103, failing.error.getErrorCode());
    }
}
