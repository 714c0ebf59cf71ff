/*
 * Opens ChatActivity with a fixed title and status passed as extras, then finishes itself so
 * pressing back in the chat does not return to this screen.
 */
package com.valvaria.genie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChatLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 直接启动ChatActivity
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("chat_title", "阿拉丁神灯");
        intent.putExtra("chat_status", "在线");
        startActivity(intent);
        finish();
    }
}
