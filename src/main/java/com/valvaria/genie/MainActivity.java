/*
 * Runs the main screen of an Android client for a backend that manages bots and tasks. A refresh
 * loop fetches the bot list, stores it in two maps keyed by bot id, and rebuilds the member rows
 * from those maps. A typed message is posted as a task, and the returned task id starts a
 * background thread that polls the task until it reports completed or failed. OkHttp callbacks and
 * the polling thread run off the main thread, so every view change is posted back with
 * runOnUiThread. Selecting a bottom tab restyles it and starts the matching activity. The speech
 * helpers append recognized text to the input field.
 */
package com.valvaria.genie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view field is filled by initViews, which onCreate calls before any listener, adapter or
 * request that uses those fields.
 */
public class MainActivity extends Activity {
    /**
     * Common prefix for the three endpoints used here: "/v1/bots" for the bot list, "/tasks" for
     * submitting a task, and "/tasks/{id}" for polling one task. The system property
     * genie.base_url points it at another backend.
     */
    private static final String BASE_URL = System.getProperty("genie.base_url", "http://192.168.1.33:8000");
    /**
     * The delay is counted from the end of each bot fetch, not from its start, so a slow response
     * pushes every later refresh back.
     */
    private static final long BOT_REFRESH_INTERVAL_MS = 15_000L;

    private EditText editTextMessage;
    private ImageButton sendButton;
    private ImageButton voiceInputButton;
    private TextView gatewayStatusTextView;
    private RecyclerView messageRecyclerView;
    private LinearLayout botGroupContainer;
    private LinearLayout tabCommandGroup;
    private LinearLayout tabMembers;
    private LinearLayout tabTaskHistory;
    private LinearLayout tabSettings;
    /**
     * Remembers the highlighted tab so that selectTab can reset its colors. It is null only until
     * the first selectTab call in initBottomNavigation.
     */
    private LinearLayout currentSelectedTab;

    private MessageAdapter messageAdapter;
    private LinearLayout memberListContainer;
    private TextView taskExecutionStatus;
    private OkHttpClient httpClient;
    /**
     * Bound to the main looper, so botRefreshRunnable runs on the UI thread. fetchBotStatuses
     * itself only enqueues an asynchronous call.
     */
    private final Handler botRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks in scheduleNextBotRefresh and
     * onDestroy can find and cancel the pending post. A post made by a fetch that finishes after
     * onDestroy fetches nothing, so the loop ends there.
     */
    private final Runnable botRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed()) {
                fetchBotStatuses();
            }
        }
    };
    // 语音识别相关变量
    private SpeechRecognizer speechRecognizer;
    private Intent speechRecognizerIntent;
    /**
     * Set to true by toggleSpeechRecognition once startListening returns. It is cleared by a stop
     * toggle, onError or onResults.
     */
    private boolean isListening = false;

    /**
     * Maps bot id to display name. Insertion order follows the server's array order, and that
     * order becomes the order of the member rows.
     */
    private Map<String, String> botMembers = new LinkedHashMap<>();
    /**
     * Has the same keys as botMembers. displayBotMembers looks up each row's status here, and
     * updateTaskExecutionStatus counts busy bots from its values.
     */
    private Map<String, BotStatus> botStatuses = new LinkedHashMap<>();
    /**
     * Concurrent map from task id to its status message. Entries are added on the UI thread in
     * parseAndShowTaskId.
     */
    private Map<String, Message> taskIdToMessageMap = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup only produces a toast, so the activity stays open in whatever
        // partly initialized state it reached.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            httpClient = new OkHttpClient();

            initViews();

            messageAdapter = new MessageAdapter(this, new ArrayList<>());
            messageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            messageRecyclerView.setAdapter(messageAdapter);
            gatewayStatusTextView.setText("连接中...");

            // Scrolls to the newest message after each insert. With 3 messages, getItemCount() - 1
            // gives index 2, the last row.
            messageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    messageRecyclerView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage();
                }
            });

            initSpeechRecognizer();
            voiceInputButton.setOnClickListener(v -> toggleSpeechRecognition());

            // Shown until the first bot response arrives, or replaced by an error message.
            showBotPlaceholder("正在从后端加载 BOT 成员...");

            // Also selects the command group tab right away, which starts CommandGroupActivity
            // while this activity is still being created.
            initBottomNavigation();

            // The initial fetch is paired with a fallback post. When the fetch finishes,
            // scheduleNextBotRefresh replaces that post, so only one refresh stays pending.
            fetchBotStatuses();
            botRefreshHandler.postDelayed(botRefreshRunnable, BOT_REFRESH_INTERVAL_MS);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "应用启动失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending refresh so the runnable does not fire after the activity is
        // destroyed.
        botRefreshHandler.removeCallbacks(botRefreshRunnable);
        super.onDestroy();
    }

    /**
     * Looks up every view by id. The layout must contain all these ids for the later listeners and
     * setText calls to find real views.
     */
    private void initViews() {
        try {
            editTextMessage = findViewById(R.id.editTextTaskInput);
            sendButton = findViewById(R.id.buttonSendTask);
            voiceInputButton = findViewById(R.id.imageButtonVoiceInput);
            gatewayStatusTextView = findViewById(R.id.textViewGatewayStatus);
            messageRecyclerView = findViewById(R.id.messageContainer);
            botGroupContainer = findViewById(R.id.botGroupContainer);
            memberListContainer = findViewById(R.id.memberListContainer);
            taskExecutionStatus = findViewById(R.id.taskExecutionStatus);
            tabCommandGroup = findViewById(R.id.tabCommandGroup);
            tabMembers = findViewById(R.id.tabMembers);
            tabTaskHistory = findViewById(R.id.tabTaskHistory);
            tabSettings = findViewById(R.id.tabSettings);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "UI初始化失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests the bot list asynchronously. Every outcome (network failure, success, HTTP error,
     * or an exception while building the call) ends in scheduleNextBotRefresh, which keeps the
     * 15-second loop going. The callbacks run on an OkHttp worker thread, so view updates are
     * posted with runOnUiThread.
     */
    private void fetchBotStatuses() {
        try {
            Request request = new Request.Builder()
                    .url(BASE_URL + "/v1/bots")
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        gatewayStatusTextView.setText(getString(R.string.gateway_disconnected));
                        showBotPlaceholder("无法连接后端: " + e.getMessage());
                    });
                    scheduleNextBotRefresh();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Try-with-resources closes the response once the body has been read,
                    // whichever branch runs.
                    try (Response closingResponse = response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // The whole body is read into a String on the worker thread, so only
                            // the finished String is handed to the UI thread.
                            String responseData = response.body().string();
                            runOnUiThread(() -> {
                                gatewayStatusTextView.setText(getString(R.string.gateway_connected));
                                parseAndShowBotStatuses(responseData);
                            });
                        } else {
                            int statusCode = response.code();
                            runOnUiThread(() -> {
                                gatewayStatusTextView.setText(getString(R.string.gateway_disconnected));
                                showBotPlaceholder("后端返回错误: HTTP " + statusCode);
                            });
                        }
                    } finally {
                        // The finally block reschedules even if reading the body throws, so one
                        // bad response cannot stop the refresh loop.
                        scheduleNextBotRefresh();
                    }
                }
            });
        } catch (Exception e) {
            runOnUiThread(() -> {
                gatewayStatusTextView.setText(getString(R.string.gateway_disconnected));
                showBotPlaceholder("获取BOT状态失败: " + e.getMessage());
            });
            scheduleNextBotRefresh();
        }
    }

    /**
     * Removing before posting keeps at most one pending refresh. For example, the onCreate post at
     * 0 s is replaced by a response at 0.3 s, leaving a single run at 15.3 s.
     */
    private void scheduleNextBotRefresh() {
        botRefreshHandler.removeCallbacks(botRefreshRunnable);
        botRefreshHandler.postDelayed(botRefreshRunnable, BOT_REFRESH_INTERVAL_MS);
    }

    /**
     * Expects the body to be a JSON array of bot objects. If the text is not an array, the
     * constructor throws before the maps are cleared, so the previous bots stay in them. An
     * exception partway through leaves only the bots parsed so far and skips displayBotMembers.
     */
    private void parseAndShowBotStatuses(String responseData) {
        try {
            JSONArray bots = new JSONArray(responseData);
            botMembers.clear();
            botStatuses.clear();

            for (int i = 0; i < bots.length(); i++) {
                JSONObject botObject = bots.getJSONObject(i);
                String botId = botObject.optString("bot_id", "");
                // Entries with a missing or empty bot_id are dropped. A repeated id overwrites the
                // earlier values but keeps the first entry's position in the LinkedHashMap.
                if (botId.isEmpty()) {
                    continue;
                }

                // Falls back to the bot id when bot_name is absent.
                String botName = botObject.optString("bot_name", botId);
                JSONObject gpu = botObject.optJSONObject("gpu");
                // isNull is true both for a missing key and for a JSON null, and both give null,
                // meaning no task. Otherwise optInt coerces the value, so the string "12" becomes
                // 12.
                Integer currentTaskId = botObject.isNull("current_task_id") ? null : botObject.optInt("current_task_id");
                // The same null handling applies to last_result: a missing key or a JSON null both
                // give null.
                String lastResult = botObject.isNull("last_result") ? null : botObject.optString("last_result", null);
                
                // 获取额外字段
                String modelName = botObject.optString("model_name", "");
                String gpuNode = botObject.optString("gpu_node", "unknown");
                boolean modelAvailable = botObject.optBoolean("model_available", false);
                String currentTaskStatus = botObject.optString("current_task_status", "unknown");
                double lastUpdated = botObject.optDouble("last_updated", 0.0);
                String modelEndpoint = botObject.optString("model_endpoint", null);
                // Prefers the GPU's "name", then its "node", then the literal "GPU". The whole
                // value is null when the bot has no gpu object.
                String gpuName = gpu == null ? null : gpu.optString("name", gpu.optString("node", "GPU"));
                // Uses -1 to mean "not reported" for temperature and utilization, both when the
                // gpu object is missing and when the field is missing.
                int gpuTemperature = gpu == null ? -1 : gpu.optInt("temperature_c", -1);
                int gpuUtilization = gpu == null ? -1 : gpu.optInt("utilization_percent", -1);
                int taskCount = botObject.optInt("task_count", 0);

                BotStatus status = new BotStatus(
                    botId, 
                    botName, 
                    modelName, 
                    gpuNode, 
                    modelAvailable, 
                    currentTaskId, 
                    currentTaskStatus, 
                    lastResult, 
                    lastUpdated, 
                    modelEndpoint,
                    gpuName,
                    gpuTemperature,
                    gpuUtilization,
                    taskCount
                );

                botMembers.put(botId, botName);
                botStatuses.put(botId, status);
            }

            // This branch also covers an array whose entries all lacked an id. Only
            // displayBotMembers clears the container, so the rows from the previous refresh are
            // left in place here.
            if (botStatuses.isEmpty()) {
                showBotPlaceholder("后端未返回任何 BOT");
            } else {
                displayBotMembers();
            }
        } catch (Exception e) {
            showBotPlaceholder("解析 BOT 数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gives each of the four tabs a click listener that passes a fixed label to selectTab. Each
     * label must match a case in selectTab's switch.
     */
    private void initBottomNavigation() {
        tabCommandGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tabCommandGroup, "指挥群");
            }
        });

        tabMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tabMembers, "执行成员");
            }
        });

        tabTaskHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tabTaskHistory, "任务记录");
            }
        });

        tabSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tabSettings, "设置");
            }
        });

        // The default selection goes through the same path as a click, so it also launches an
        // activity.
        selectTab(tabCommandGroup, "指挥群");
    }

    /**
     * Resets the previous tab's colors and highlights the new one, then starts the activity mapped
     * to the label. Selecting the tab that is already selected resets it and highlights it again,
     * and starts its activity again. An unmatched label only restyles.
     */
    private void selectTab(LinearLayout tab, String tabName) {
        if (currentSelectedTab != null) {
            resetTabStyle(currentSelectedTab);
        }
        currentSelectedTab = tab;
        updateTabStyle(currentSelectedTab, true);

        Intent intent = null;
        switch (tabName) {
            case "指挥群":
                intent = new Intent(this, CommandGroupActivity.class);
                break;
            case "执行成员":
                intent = new Intent(this, MembersActivity.class);
                break;
            case "任务记录":
                intent = new Intent(this, TaskHistoryActivity.class);
                break;
            case "设置":
                intent = new Intent(this, SettingsActivity.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Assumes each tab holds its icon at child 0 and its label at child 1. The instanceof checks
     * skip any other view type and also a null child, since getChildAt returns null past the end.
     */
    private void resetTabStyle(LinearLayout tab) {
        View iconView = tab.getChildAt(0);
        View textView = tab.getChildAt(1);

        if (iconView instanceof ImageView) {
            ((ImageView) iconView).setColorFilter(Color.WHITE);
        }

        if (textView instanceof TextView) {
            ((TextView) textView).setTextColor(Color.WHITE);
        }
    }

    /**
     * With selected true, both the icon and the label get the highlight color parsed from the hex
     * string. With false, they get the same white as resetTabStyle.
     */
    private void updateTabStyle(LinearLayout tab, boolean selected) {
        View iconView = tab.getChildAt(0);
        View textView = tab.getChildAt(1);

        if (iconView instanceof ImageView) {
            if (selected) {
                ((ImageView) iconView).setColorFilter(Color.parseColor("#FFD700"));
            } else {
                ((ImageView) iconView).setColorFilter(Color.WHITE);
            }
        }

        if (textView instanceof TextView) {
            if (selected) {
                ((TextView) textView).setTextColor(Color.parseColor("#FFD700"));
            } else {
                ((TextView) textView).setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Writes the loading or error text into the member area's status line, which
     * updateTaskExecutionStatus replaces once bots arrive; the member rows are left as they are.
     */
    private void showBotPlaceholder(String message) {
        taskExecutionStatus.setText(message);
    }

    /**
     * Rebuilds every member row from botMembers and botStatuses on each call, so the rows always
     * mirror the latest refresh.
     */
    private void displayBotMembers() {
        memberListContainer.removeAllViews();
        if (botMembers.isEmpty()) {
            return;
        }

        botGroupContainer.setVisibility(View.VISIBLE);

        for (Map.Entry<String, String> entry : botMembers.entrySet()) {
            String botId = entry.getKey();
            String botName = entry.getValue();

            // Passing the parent with attachToRoot false lets the inflated row get layout params
            // from the container. The row is added explicitly by addView further down.
            View memberView = LayoutInflater.from(this).inflate(
                    R.layout.bot_member_item,
                    memberListContainer,
                    false
            );

            TextView nameTextView = memberView.findViewById(R.id.memberNameTextView);
            TextView statusTextView = memberView.findViewById(R.id.memberStatusTextView);

            nameTextView.setText(botName);

            BotStatus status = botStatuses.get(botId);
            if (status != null) {
                String statusText;
                // A running task takes precedence over availability: a bot with task 7 and
                // modelAvailable false shows the task, not "offline". currentTaskStatus is filled
                // by optString with a non-null fallback, so currentTaskId is what decides this.
                if (status.currentTaskId != null && status.currentTaskStatus != null) {
                    statusText = "执行任务: " + status.currentTaskId;
                } else if (!status.modelAvailable) {
                    statusText = "离线";
                } else {
                    statusText = "空闲";
                }
                statusTextView.setText(statusText);
            } else {
                statusTextView.setText("未知状态");
            }

            memberListContainer.addView(memberView);
        }

        // 更新任务执行状态
        updateTaskExecutionStatus();
    }
    
    /**
     * Counts bots with the same condition that marks a row as executing. For example, two such
     * rows give "2" in the summary, and none gives the idle text.
     */
    private void updateTaskExecutionStatus() {
        if (taskExecutionStatus != null) {
            int activeTasks = 0;
            for (BotStatus status : botStatuses.values()) {
                if (status.currentTaskId != null && status.currentTaskStatus != null) {
                    activeTasks++;
                }
            }
            if (activeTasks > 0) {
                taskExecutionStatus.setText("任务执行状态: " + activeTasks + " 个任务正在执行");
            } else {
                taskExecutionStatus.setText("任务执行状态: 空闲");
            }
        }
    }

    /**
     * Trims the input, so text made only of whitespace is rejected with a toast. TYPE_USER marks
     * the message as the user's. The field is cleared before the request starts, so a failed send
     * does not put the text back.
     */
    private void sendMessage() {
        String content = editTextMessage.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Message userMessage = new Message(Message.TYPE_USER, content, System.currentTimeMillis());
        messageAdapter.addMessage(userMessage);
        editTextMessage.setText("");
        
        // 隐藏键盘
        hideKeyboard();
        
        // 发送到后端
        sendMessageToBackend(content);
    }
    
    /**
     * Posts {"message": content} and hands the JSON response to parseAndShowTaskId on the UI
     * thread. The callbacks run on an OkHttp worker thread.
     */
    private void sendMessageToBackend(String content) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("message", content);
        } catch (Exception e) {
            runOnUiThread(() ->
                Toast.makeText(MainActivity.this, "构造JSON失败: " + e.getMessage(), Toast.LENGTH_LONG).show()
            );
            return;
        }
        
        // OkHttp's create(String, MediaType) encodes the body as UTF-8, matching the charset in
        // the content type.
        RequestBody requestBody = RequestBody.create(
            jsonBody.toString(), 
            MediaType.get("application/json; charset=utf-8")
        );
        
        Request request = new Request.Builder()
            .url(BASE_URL + "/tasks")
            .post(requestBody)
            .build();
        
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "发送任务失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    System.err.println("Socket failed: EPERM (Operation not permitted) - " + e.getMessage());
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read on the worker thread, and the resulting String is what
                    // crosses to the UI thread.
                    String responseData = response.body().string();
                    runOnUiThread(() -> parseAndShowTaskId(responseData));
                } else {
                    response.close();
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "发送任务失败: " + response.code(), Toast.LENGTH_LONG).show();
                        System.err.println("HTTP Error: " + response.code());
                    });
                }
            }
        });
    }
    
    /**
     * Runs on the UI thread. Expects a JSON object with a non-empty task_id. It adds a TYPE_TASK
     * status message whose TaskInfo starts as "pending" with progress 0, records the message
     * under the task id, and starts polling.
     */
    private void parseAndShowTaskId(String responseData) {
        try {
            JSONObject jsonResponse = new JSONObject(responseData);
            String taskId = jsonResponse.optString("task_id", "");
            if (!taskId.isEmpty()) {
                // 创建任务状态消息
                Message.TaskInfo taskInfo = new Message.TaskInfo(
                    taskId, 
                    "pending", 
                    "", 
                    "",
                    0, 
                    false, 
                    null
                );
                Message taskMessage = new Message(Message.TYPE_TASK, "任务已提交", System.currentTimeMillis(), taskInfo);
                messageAdapter.addMessage(taskMessage);
                
                // 存储任务ID到消息的映射
                taskIdToMessageMap.put(taskId, taskMessage);
                
                // Each submitted task gets its own polling thread, so several tasks can be tracked
                // at once.
                pollTaskStatus(taskId);
            } else {
                System.err.println("Failed to parse task_id from response: " + responseData);
                runOnUiThread(() -> 
                    Toast.makeText(MainActivity.this, "无法获取任务ID", Toast.LENGTH_LONG).show()
                );
            }
        } catch (Exception e) {
            System.err.println("Exception parsing task_id: " + e.getMessage());
            runOnUiThread(() -> 
                Toast.makeText(MainActivity.this, "解析任务ID失败: " + e.getMessage(), Toast.LENGTH_LONG).show()
            );
        }
    }
    
    /**
     * Polls one task on its own thread. Every query is preceded by a 2-second sleep, so the first
     * query comes 2 s after submission. The blocking execute call is used only because this thread
     * is not the main thread.
     */
    private void pollTaskStatus(String taskId) {
        new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(2000);
                    
                    Request request = new Request.Builder()
                        .url(BASE_URL + "/tasks/" + taskId)
                        .build();
                    
                    Response response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        // The status is always applied. A completed response also adds a result
                        // message, and a failed one runs parseAndShowTaskStatus a second time on
                        // the same data.
                        runOnUiThread(() -> {
                            parseAndShowTaskStatus(responseData, taskId);
                            if (responseData.contains("\"status\":\"completed\"")) {
                                parseAndShowResult(responseData, taskId);
                            } else if (responseData.contains("\"status\":\"failed\"")) {
                                parseAndShowTaskStatus(responseData, taskId);
                            }
                        });
                        // 任务结束后停止轮询
                        if (responseData.contains("\"status\":\"completed\"")
                                || responseData.contains("\"status\":\"failed\"")) {
                            break;
                        }
                    } else {
                        // Any non-2xx answer shows one toast and ends polling for this task.
                        response.close();
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, "查询任务状态失败: " + response.code(), Toast.LENGTH_SHORT).show();
                            System.err.println("Query task status failed: HTTP " + response.code());
                        });
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep or a network error, ends this
                // task's polling loop.
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "轮询任务状态出错: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    System.err.println("Polling task status error: " + e.getMessage());
                });
            }
        }).start();
    }
    
    /**
     * Always updates the task's status, using "unknown" when the field is missing. Progress is
     * read only for "executing", and the error text, with a fallback, only for "failed".
     */
    private void parseAndShowTaskStatus(String responseData, String taskId) {
        try {
            JSONObject jsonResponse = new JSONObject(responseData);
            String status = jsonResponse.optString("status", "unknown");
            
            // 更新消息适配器中的任务状态
            messageAdapter.updateTaskStatus(taskId, status);
            
            if (status.equals("executing")) {
                int progress = jsonResponse.optInt("progress", 0);
                messageAdapter.updateTaskProgress(taskId, progress);
            }
            
            if (status.equals("failed")) {
                String error = jsonResponse.optString("error", "未知错误");
                messageAdapter.updateTaskError(taskId, error);
            }
        } catch (Exception e) {
            System.err.println("Exception parsing task status: " + e.getMessage());
        }
    }
    
    /**
     * The result text is taken from the "content" field and added as a TYPE_AI message. An empty or
     * missing content adds nothing and is only logged.
     */
    private void parseAndShowResult(String responseData, String taskId) {
        try {
            JSONObject jsonResponse = new JSONObject(responseData);
            String result = jsonResponse.optString("content", "");
            
            if (!result.isEmpty()) {
                Message resultMessage = new Message(Message.TYPE_AI, result, System.currentTimeMillis());
                messageAdapter.addMessage(resultMessage);
            } else {
                System.err.println("Failed to parse content from response: " + responseData);
            }
        } catch (Exception e) {
            System.err.println("Exception parsing result: " + e.getMessage());
        }
    }

    /**
     * Creates the recognizer only when the device reports recognition as available. Otherwise
     * speechRecognizer stays null, which toggleSpeechRecognition checks. Partial results are
     * turned off, so recognized text arrives only through onResults.
     */
    private void initSpeechRecognizer() {
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    runOnUiThread(() -> {
                        // The icon switches to the listening state only when the engine reports it
                        // is ready, not when startListening is called.
                        voiceInputButton.setImageResource(R.drawable.ic_voice_input_listening);
                        Toast.makeText(MainActivity.this, "正在聆听，请说话...", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onBeginningOfSpeech() {
                    // 开始语音输入
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                    // 音量变化
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                    // 音频数据
                }

                @Override
                public void onEndOfSpeech() {
                    // 结束语音输入
                }

                @Override
                public void onError(int error) {
                    runOnUiThread(() -> {
                        voiceInputButton.setImageResource(R.drawable.ic_voice_input);
                        String errorMessage = getErrorMessage(error);
                        Toast.makeText(MainActivity.this, "识别错误: " + errorMessage, Toast.LENGTH_LONG).show();
                        // Clearing the flag here lets the next toggle start a new session instead
                        // of calling stopListening.
                        isListening = false;
                    });
                }

                @Override
                public void onResults(Bundle results) {
                    runOnUiThread(() -> {
                        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (matches != null && !matches.isEmpty()) {
                            // Only the first candidate is used. It is appended to whatever is
                            // already typed rather than replacing it.
                            String recognizedText = matches.get(0);
                            editTextMessage.append(recognizedText);
                            Toast.makeText(MainActivity.this, "识别完成: " + recognizedText, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.this, "未识别到语音内容", Toast.LENGTH_SHORT).show();
                        }
                        voiceInputButton.setImageResource(R.drawable.ic_voice_input);
                        isListening = false;
                    });
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    // 部分结果
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                    // 事件
                }
            });

            speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        } else {
            Toast.makeText(this, "语音识别不可用", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs initSpeechRecognizer to have created the recognizer first. Stopping resets the icon
     * right away. Starting sets the flag as soon as startListening returns, before
     * onReadyForSpeech fires.
     */
    private void toggleSpeechRecognition() {
        if (speechRecognizer == null) {
            Toast.makeText(this, "语音识别初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isListening) {
            speechRecognizer.stopListening();
            voiceInputButton.setImageResource(R.drawable.ic_voice_input);
            isListening = false;
        } else {
            try {
                speechRecognizer.startListening(speechRecognizerIntent);
                isListening = true;
            } catch (Exception e) {
                Toast.makeText(this, "启动语音识别失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                isListening = false;
            }
        }
    }

    /**
     * Uses the input field's window token, so the field must already be attached to the window.
     */
    private void hideKeyboard() {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);
        }
    }

    /**
     * Maps known SpeechRecognizer error codes to text. Any other code falls through to the generic
     * unknown-error text.
     */
    private String getErrorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "音频错误";
            case SpeechRecognizer.ERROR_CLIENT:
                return "客户端错误";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "权限不足";
            case SpeechRecognizer.ERROR_NETWORK:
                return "网络错误";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "网络超时";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "无匹配结果";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "识别器忙碌";
            case SpeechRecognizer.ERROR_SERVER:
                return "服务器错误";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "语音超时";
            default:
                return "未知错误";
        }
    }

    // BotStatus类，用于存储bot的详细状态
    private class BotStatus {
        public String botId;
        public String botName;
        public String modelName;
        public String gpuNode;
        public boolean modelAvailable;
        /**
         * A null value means the bot has no current task. It decides both the row text and the
         * busy count.
         */
        public Integer currentTaskId;
        public String currentTaskStatus;
        public String lastResult;
        /**
         * Defaults to 0.0 when the server omits last_updated.
         */
        public double lastUpdated;
        public String modelEndpoint;
        public String gpuName;
        /**
         * Here and in gpuUtilization, -1 means the value was not reported.
         */
        public int gpuTemperature;
        public int gpuUtilization;
        public int taskCount;

        /**
         * Stores every argument exactly as given, with no checks. Nulls and the -1 and 0.0
         * defaults from parseAndShowBotStatuses pass straight through.
         */
        public BotStatus(String botId, String botName, String modelName, String gpuNode, boolean modelAvailable,
                        Integer currentTaskId, String currentTaskStatus, String lastResult, double lastUpdated,
                        String modelEndpoint, String gpuName, int gpuTemperature, int gpuUtilization, int taskCount) {
            this.botId = botId;
            this.botName = botName;
            this.modelName = modelName;
            this.gpuNode = gpuNode;
            this.modelAvailable = modelAvailable;
            this.currentTaskId = currentTaskId;
            this.currentTaskStatus = currentTaskStatus;
            this.lastResult = lastResult;
            this.lastUpdated = lastUpdated;
            this.modelEndpoint = modelEndpoint;
            this.gpuName = gpuName;
            this.gpuTemperature = gpuTemperature;
            this.gpuUtilization = gpuUtilization;
            this.taskCount = taskCount;
        }
    }
}
