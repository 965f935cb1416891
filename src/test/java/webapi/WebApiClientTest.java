/*
 * Runs WebApiClient against a local ChatServer and records each listener call in answers as {kind,
 * code, result or error, data or message}. Each test starts a new server and client and points
 * baseUrl at the server. It then takes answers through next(), which drives the main looper so
 * that posted work, such as the cache check in sendWithLoading, runs.
 */
package webapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import chatserver.ChatServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebApiClientTest {
    private final List<Object[]> answers = new ArrayList<>();
    private ChatServer server;
    private WebApiClient client;

    @Before
    public void setUp() throws Exception {
        server = ChatServer.start(0);
        // baseUrl is static, so this points every WebApiClient in the process at the test server.
        WebApiClient.baseUrl = server.url();
        client = new WebApiClient(RuntimeEnvironment.getApplication(), new WebApiClient.ResultListener() {
            public void onResult(int code, int result, String message, JSONObject data) {
                answers.add(new Object[]{"result", code, result, data});
            }

            public void onFailure(int code, int error, String message) {
                answers.add(new Object[]{"failure", code, error, message});
            }
        }, "device-1", "work.mintalk.chat", "1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object[] next() throws InterruptedException {
        // Polls every 10 ms for up to 10 s. If nothing has arrived by then, remove(0) throws
        // IndexOutOfBoundsException and the test fails.
        for (long end = System.currentTimeMillis() + 10000; answers.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.remove(0);
    }

    @Test
    public void replyReachesOnResultWithItsData() throws Exception {
        client.request(101);

        Object[] answer = next();
        assertEquals("result", answer[0]);
        assertEquals(101, answer[1]);
        assertEquals("東京都", ((JSONObject) answer[3]).getJSONArray("pref_list").getJSONObject(0).getString("name"));
    }

    @Test
    public void errorCodeReachesOnFailure() throws Exception {
        // The server answers 201 with an error envelope, so onFailure receives the server's own
        // error number rather than -1.
        client.request(201);

        Object[] answer = next();
        assertEquals("failure", answer[0]);
        assertEquals(201, answer[1]);
        assertEquals(11, answer[2]);
    }

    @Test
    public void useCacheAnswersFromTheReplySavedUnder500_0() throws Exception {
        client.request(101);
        next();
        Bundle section = new Bundle();
        section.putString("section", "0");
        // useCache false skips the lookup but still passes the key "500_0", so answer() saves this
        // reply there.
        client.sendCached(500, section, false);
        assertEquals(0, ((JSONObject) next()[3]).getJSONArray("list").length());

        // Writes under the lastKeys entry for 500, which the sendCached call above set to "500_0",
        // and overwrites the reply saved there.
        client.saveCache(500, new JSONObject().put("list", new JSONArray().put("saved")));
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("500_0", "");
        assertEquals("{\"list\":[\"saved\"]}", saved);

        // With the server gone, only the saved entry can answer the next call.
        server.stop();
        client.sendCached(500, section, true);
        Object[] answer = next();
        assertEquals("result", answer[0]);
        assertEquals(saved, answer[3].toString());
    }
}
