/*
 * Exercises MainActivity against a MockWebServer that stands in for its backend on the port named
 * by the genie.base_url system property. Each test queues responses per path with answer before
 * opening the activity. The dispatcher hands them out in order and leaves any further request
 * hanging, so repeated bot refreshes see exactly the queued answers and nothing more. Network
 * callbacks and the polling thread post their results to the main looper, so tests advance it with
 * waitFor or idleFor before reading the screen through text, assertTabColor and the Rows helpers.
 * The voice tests register a fake recognition service with the package manager before opening.
 */
package com.valvaria.genie;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Colour of the selected tab; deselected tabs are checked against white.
     */
    private static final int GOLD = 0xFFFFD700;

    /** Plays the backend on the port of genie.base_url: each path answers from its own queue, or never. */
    private final MockWebServer backend = new MockWebServer();
    /**
     * Keyed by request path as RecordedRequest.getPath reports it; concurrent types because the
     * server dispatches on its own threads while the test thread enqueues.
     */
    private final Map<String, Queue<MockResponse>> answers = new ConcurrentHashMap<>();

    @Before
    public void startBackend() throws Exception {
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Queue<MockResponse> queue = answers.get(request.getPath());
                // A path with no queue, or one already drained, falls through to the hanging
                // response below.
                MockResponse answer = queue == null ? null : queue.poll();
                // NO_RESPONSE keeps the connection open without answering, so the client waits for
                // its own timeout instead of seeing an error.
                return answer != null ? answer : new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            }
        });
        // Binds to loopback on the configured port so the app's base URL reaches this server;
        // URI.create throws if the property is unset.
        backend.start(InetAddress.getByName("127.0.0.1"), URI.create(System.getProperty("genie.base_url")).getPort());
    }

    @After
    public void stopBackend() throws Exception {
        // Frees the fixed port so the next test's startBackend can bind it again.
        backend.shutdown();
    }

    private void answer(String path, MockResponse response) {
        // Responses for one path are served first in, first out; e.g. the four /v1/bots answers in
        // the error test feed the first four fetches in that order.
        answers.computeIfAbsent(path, key -> new ConcurrentLinkedQueue<>()).add(response);
    }

    private void answer(String path, String body) {
        answer(path, new MockResponse().setBody(body));
    }

    /** Runs the main looper, where OkHttp's callbacks and the polling thread post their results, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds of real time, before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            // The real sleep lets OkHttp's background threads finish and post; idle alone only
            // runs what is already queued.
            Thread.sleep(20);
        }
        // Checked once more so that running out of rounds fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertTabColor(MainActivity activity, int tabId, int color) {
        LinearLayout tab = activity.findViewById(tabId);
        // Selection shows on both children: the icon at index 0 is tinted with SRC_ATOP and the
        // label at index 1 takes the same text colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), ((ImageView) tab.getChildAt(0)).getColorFilter());
        assertEquals(color, ((TextView) tab.getChildAt(1)).getCurrentTextColor());
    }

    private static String startedPage(MainActivity activity) {
        // Each call consumes one recorded activity start, so a launch left unread is returned by
        // the next call.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private MainActivity open() {
        // setup takes the activity through create, start and resume, so everything done on opening
        // has run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mainScreenOpensConnectingOnTheCommandGroupTab() {
        MainActivity activity = open();
        // No bot answer is queued here, so the status texts stay at their connecting values.
        assertEquals("连接中...", text(activity, R.id.textViewGatewayStatus));
        assertEquals("正在从后端加载 BOT 成员...", text(activity, R.id.taskExecutionStatus));
        assertTabColor(activity, R.id.tabCommandGroup, GOLD);
        // Opening selects the command group tab and launches its page.
        assertEquals(CommandGroupActivity.class.getName(), startedPage(activity));
    }

    @Test
    public void botsShowOneRowEachWithTheBusySummary() throws Exception {
        // Three bots cover the three row texts: a current task shows its id, model_available false
        // shows offline, and a null or absent task shows idle; only the first counts toward the
        // busy summary.
        answer("/v1/bots", "[{\"bot_id\":\"b1\",\"bot_name\":\"甲\",\"model_available\":true,\"current_task_id\":7,"
                + "\"current_task_status\":\"executing\"},{\"bot_id\":\"b2\",\"bot_name\":\"乙\",\"model_available\":false,"
                + "\"current_task_id\":null},{\"bot_id\":\"b3\",\"bot_name\":\"丙\",\"model_available\":true}]");
        MainActivity activity = open();
        LinearLayout rows = activity.findViewById(R.id.memberListContainer);
        // Rows appear only after the response callback has posted to the main looper.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("甲 执行任务: 7", Rows.texts(rows.getChildAt(0)));
        assertEquals("乙 离线", Rows.texts(rows.getChildAt(1)));
        assertEquals("丙 空闲", Rows.texts(rows.getChildAt(2)));
        assertEquals("任务执行状态: 1 个任务正在执行", text(activity, R.id.taskExecutionStatus));
        assertEquals(activity.getString(R.string.gateway_connected), text(activity, R.id.textViewGatewayStatus));
    }

    @Test
    public void aBotAnswerAfterDestroyEndsTheRefreshLoop() throws Exception {
        // The answer is held back until the activity is gone; the refresh it posts must fetch nothing.
        answer("/v1/bots", new MockResponse().setBody("[]").setHeadersDelay(1, TimeUnit.SECONDS));
        // Destroyed straight after setup, so the delayed answer arrives when the activity is
        // already gone.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // Blocks until the first /v1/bots request arrives, showing the fetch began before destroy.
        backend.takeRequest();
        // Waits until handling the late answer has scheduled a task in the future, i.e. the next
        // refresh is queued.
        waitFor(() -> shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        // Fifteen seconds is the step the other tests use to reach the next refresh; this runs it
        // and any later ones in that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        // No request within two real seconds means the refresh after destroy fetched nothing.
        assertEquals(null, backend.takeRequest(2, TimeUnit.SECONDS));
    }

    @Test
    public void botErrorsShowTheirTextAndRowsFollowTheLatestAnswer() throws Exception {
        // Four answers, one per refresh: an HTTP 500, an object where a list is expected, an empty
        // list and finally one bot.
        answer("/v1/bots", new MockResponse().setResponseCode(500));
        answer("/v1/bots", "{\"bots\":[]}");
        answer("/v1/bots", "[]");
        answer("/v1/bots", "[{\"bot_id\":\"b1\",\"bot_name\":\"甲\",\"model_available\":true}]");
        MainActivity activity = open();
        String disconnected = activity.getString(R.string.gateway_disconnected);
        // The 500 is the answer to the fetch made on opening; its error text also sets the gateway
        // status to disconnected.
        waitFor(() -> text(activity, R.id.taskExecutionStatus).equals("后端返回错误: HTTP 500"));
        assertEquals(disconnected, text(activity, R.id.textViewGatewayStatus));
        // The second answer yields the parse-failure prefix and the third the no-bots text, each
        // reached by idling to the next refresh.
        for (String placeholder : new String[] {"解析 BOT 数据失败: ", "后端未返回任何 BOT"}) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
            waitFor(() -> text(activity, R.id.taskExecutionStatus).startsWith(placeholder));
        }
        // The fourth refresh receives the single bot, giving one row with an idle summary and a
        // connected status.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        LinearLayout rows = activity.findViewById(R.id.memberListContainer);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("任务执行状态: 空闲", text(activity, R.id.taskExecutionStatus));
        assertEquals(activity.getString(R.string.gateway_connected), text(activity, R.id.textViewGatewayStatus));

        // With the server down the next refresh cannot connect; the row from the last good answer
        // stays on screen.
        backend.shutdown();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> text(activity, R.id.taskExecutionStatus).startsWith("无法连接后端: "));
        assertEquals(disconnected, text(activity, R.id.textViewGatewayStatus));
        assertEquals("甲 空闲", Rows.texts(rows.getChildAt(0)));
    }

    @Test
    public void aSentTaskIsPolledUntilItsResultShows() throws Exception {
        // The post returns id 7; the two answers for /tasks/7 drive the poll through executing at
        // 50% and then completed with content.
        answer("/tasks", "{\"task_id\":7}");
        answer("/tasks/7", "{\"task_id\":7,\"status\":\"executing\",\"progress\":50}");
        answer("/tasks/7", "{\"task_id\":7,\"status\":\"completed\",\"progress\":100,\"content\":\"甲: 写诗\"}");
        MainActivity activity = open();
        EditText input = activity.findViewById(R.id.editTextTaskInput);
        RecyclerView list = activity.findViewById(R.id.messageContainer);
        input.setText("  ");
        activity.findViewById(R.id.buttonSendTask).performClick();
        // A blank task gets a toast and adds no row.
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());

        input.setText("写诗");
        activity.findViewById(R.id.buttonSendTask).performClick();
        // The user row is added on click, before any network reply.
        assertTrue(Rows.row(list, 0).startsWith("写诗 "));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Row 1 is the task row, rewritten in place as the poll advances, while the result becomes
        // a new row 2.
        assertTrue(Rows.row(list, 1).startsWith("任务 #7 等待调度"));
        waitFor(() -> Rows.row(list, 1).contains("正在执行") && Rows.row(list, 1).contains("进度: 50%"));
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Completion rewrites the task row and adds the content as a third row.
        assertTrue(Rows.row(list, 1).startsWith("任务 #7 已完成"));
        assertTrue(Rows.row(list, 2).startsWith("甲: 写诗 "));

        RecordedRequest post = backend.takeRequest();
        // Bot fetches interleave with the task traffic, so requests are taken in arrival order
        // until the post to /tasks.
        while (!post.getPath().equals("/tasks")) {
            post = backend.takeRequest();
        }
        assertEquals("POST", post.getMethod());
        // The body carries the typed text as its only field.
        assertEquals("{\"message\":\"写诗\"}", post.getBody().readUtf8());
    }

    @Test
    public void aFailedTaskShowsItsErrorInRed() throws Exception {
        answer("/tasks", "{\"task_id\":8}");
        // A failed status with an error text, answered on the first poll.
        answer("/tasks/8", "{\"task_id\":8,\"status\":\"failed\",\"progress\":0,\"error\":\"没有可用的 BOT\"}");
        MainActivity activity = open();
        ((EditText) activity.findViewById(R.id.editTextTaskInput)).setText("写诗");
        activity.findViewById(R.id.buttonSendTask).performClick();
        RecyclerView list = activity.findViewById(R.id.messageContainer);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && Rows.row(list, 1).contains("执行失败: 没有可用的 BOT"));
        // Failure also colours the task status text pure red.
        assertEquals(0xFFFF0000, ((TextView) Rows.bound(list, 1).findViewById(R.id.taskStatusTextView)).getCurrentTextColor());
    }

    @Test
    public void eachTabTurnsGoldAndOpensItsPage() {
        MainActivity activity = open();
        // Discards the command group launch made on opening, so each startedPage below reads only
        // the tab's own launch.
        startedPage(activity);
        // The last step returns to the command group tab, checking that a tab deselected earlier
        // can be selected again.
        int[] tabs = {R.id.tabMembers, R.id.tabTaskHistory, R.id.tabSettings, R.id.tabCommandGroup};
        Class<?>[] pages = {MembersActivity.class, TaskHistoryActivity.class, SettingsActivity.class, CommandGroupActivity.class};
        // Starts at the command group tab because it is gold on opening.
        int previous = R.id.tabCommandGroup;
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(pages[i].getName(), startedPage(activity));
            assertTabColor(activity, tabs[i], GOLD);
            assertTabColor(activity, previous, Color.WHITE);
            previous = tabs[i];
        }
    }

    @Test
    public void voiceInputAppendsTheFirstResultAndToastsErrors() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        // Registering a service that answers the recognition interface lets SpeechRecognizer find
        // a recognizer; the next test omits this.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        MainActivity activity = open();
        EditText input = activity.findViewById(R.id.editTextTaskInput);
        ImageButton voice = activity.findViewById(R.id.imageButtonVoiceInput);
        input.setText("你好");

        voice.performClick();
        // The recognizer exists only after the click, so it is fetched here.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("zh-CN", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // Ready-for-speech switches the button to the listening icon.
        assertEquals(R.drawable.ic_voice_input_listening, shadowOf(voice.getDrawable()).getCreatedFromResId());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("明天", "明年")));
        // Only the first result is used, appended to the existing text with no separator: "你好"
        // plus "明天".
        recognizer.triggerOnResults(results);
        assertEquals("你好明天", input.getText().toString());
        // Results restore the idle icon.
        assertEquals(R.drawable.ic_voice_input, shadowOf(voice.getDrawable()).getCreatedFromResId());

        voice.performClick();
        // ERROR_NO_MATCH is shown as a toast naming the error.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("识别错误: 无匹配结果", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceInputWithoutARecognizerToastsItsFailure() {
        MainActivity activity = open();
        // No recognition service is registered here, so starting voice input fails at setup.
        activity.findViewById(R.id.imageButtonVoiceInput).performClick();
        assertEquals("语音识别初始化失败", ShadowToast.getTextOfLatestToast());
    }
}
