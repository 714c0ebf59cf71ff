/*
 * Shows a single chat screen: the title and status come from the launching Intent's "chat_title"
 * and "chat_status" extras, three seeded messages fill the list, and each non-empty send appends
 * the user's text and then, one second later, a canned AI reply that quotes it. The activity
 * creates the messages list and hands that same instance to MessageAdapter, so every append here
 * must be followed by a notify call on the adapter before the RecyclerView shows it. initViews
 * must run before any listener or text is set, because those calls use the fields it fills.
 */
package com.valvaria.genie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChatActivity extends Activity {
    private RecyclerView recyclerViewChatMessages;
    private EditText editTextMessageInput;
    private ImageButton buttonSend;
    private ImageButton buttonBack;
    private ImageButton buttonMore;
    private ImageButton buttonEmoji;
    private ImageButton buttonVoiceInput;
    private TextView textViewChatTitle;
    private TextView textViewChatStatus;

    private MessageAdapter messageAdapter;
    /**
     * Shared by reference with messageAdapter; a row added here stays invisible until the matching
     * notifyItemInserted or notifyDataSetChanged runs.
     */
    private ArrayList<Message> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        
        // 初始化UI组件
        initViews();
        
        // 初始化消息列表
        messages = new ArrayList<>();
        messageAdapter = new MessageAdapter(this, messages);
        
        // 设置RecyclerView
        recyclerViewChatMessages.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewChatMessages.setAdapter(messageAdapter);
        
        // 设置点击事件
        buttonBack.setOnClickListener(view -> finish());
        buttonSend.setOnClickListener(view -> sendMessage());
        
        // 获取聊天对象信息
        Intent intent = getIntent();
        String chatTitle = intent.getStringExtra("chat_title");
        String chatStatus = intent.getStringExtra("chat_status");
        
        // A missing extra leaves the layout's own title or status text in place instead of
        // clearing it.
        if (chatTitle != null) {
            textViewChatTitle.setText(chatTitle);
        }
        if (chatStatus != null) {
            textViewChatStatus.setText(chatStatus);
        }
        
        // 添加示例消息
        addSampleMessages();
    }

    private void initViews() {
        recyclerViewChatMessages = findViewById(R.id.recyclerViewChatMessages);
        editTextMessageInput = findViewById(R.id.editTextMessageInput);
        buttonSend = findViewById(R.id.buttonSend);
        buttonBack = findViewById(R.id.buttonBack);
        textViewChatTitle = findViewById(R.id.textViewChatTitle);
        textViewChatStatus = findViewById(R.id.textViewChatStatus);
        buttonMore = findViewById(R.id.buttonMore);
        buttonEmoji = findViewById(R.id.buttonEmoji);
        buttonVoiceInput = findViewById(R.id.buttonVoiceInput);
    }

    /**
     * Trims first, so input of only spaces is dropped and nothing is added; the trimmed text, not
     * the raw input, is stored and quoted in the reply.
     */
    private void sendMessage() {
        String messageText = editTextMessageInput.getText().toString().trim();
        if (messageText.isEmpty()) {
            return;
        }

        // 创建用户消息
        Message userMessage = new Message(Message.TYPE_USER, messageText, System.currentTimeMillis());
        // Appends straight to the list rather than through MessageAdapter.addMessage, so sends
        // from this screen never get a date separator row.
        messages.add(userMessage);
        // The new row is always last, so its index is size minus one; after the three sample
        // messages the first send lands at index 3 and the list scrolls there.
        messageAdapter.notifyItemInserted(messages.size() - 1);
        recyclerViewChatMessages.smoothScrollToPosition(messages.size() - 1);

        // 清空输入框
        editTextMessageInput.setText("");

        // 模拟AI回复
        simulateAIResponse(messageText);
    }

    private void simulateAIResponse(String userMessage) {
        // 模拟AI回复延迟
        new Handler().postDelayed(() -> {
            Message aiMessage = new Message(Message.TYPE_AI, "这是对 '" + userMessage + "' 的回复", System.currentTimeMillis());
            messages.add(aiMessage);
            messageAdapter.notifyItemInserted(messages.size() - 1);
            recyclerViewChatMessages.smoothScrollToPosition(messages.size() - 1);
        }, 1000);
    }

    private void addSampleMessages() {
        // 添加一些示例消息
        Message aiMessage1 = new Message(Message.TYPE_AI, "你好！欢迎使用阿拉丁神灯聊天功能。", System.currentTimeMillis() - 3600000);
        messages.add(aiMessage1);
        
        Message userMessage1 = new Message(Message.TYPE_USER, "你好，阿拉丁神灯！", System.currentTimeMillis() - 3500000);
        messages.add(userMessage1);
        
        Message aiMessage2 = new Message(Message.TYPE_AI, "我是你的智能助手。有什么我可以帮助你的吗？", System.currentTimeMillis() - 3400000);
        messages.add(aiMessage2);
        
        // One full refresh covers the three rows added together; it runs in onCreate after the
        // adapter is attached, so the scroll below has rows to move to.
        messageAdapter.notifyDataSetChanged();
        recyclerViewChatMessages.smoothScrollToPosition(messages.size() - 1);
    }
}
