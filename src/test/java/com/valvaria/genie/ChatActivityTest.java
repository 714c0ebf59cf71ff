/*
 * Drives the chat flow end to end under Robolectric. The launcher finishes itself, and
 * ChatActivity is built from the intent it started. The test then checks the header texts and the
 * three rows the chat opens with. A blank send adds nothing, while a padded send adds a user row
 * without the leading space and clears the input. The reply row appears only after the main looper
 * advances, and the back button finishes the activity.
 */
package com.valvaria.genie;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Test
    public void launcherOpensChatThatRepliesToEachSend() {
        ChatLauncher launcher = Robolectric.buildActivity(ChatLauncher.class).setup().get();
        // The launcher finishes during setup, so the chat has to be built from the intent it
        // started and not from ChatLauncher itself.
        assertTrue(launcher.isFinishing());
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        assertEquals("阿拉丁神灯", ((TextView) chat.findViewById(R.id.textViewChatTitle)).getText().toString());
        assertEquals("在线", ((TextView) chat.findViewById(R.id.textViewChatStatus)).getText().toString());
        RecyclerView list = chat.findViewById(R.id.recyclerViewChatMessages);
        // The chat opens with three rows already present, so every count below is relative to
        // three.
        assertEquals(3, list.getAdapter().getItemCount());

        EditText input = chat.findViewById(R.id.editTextMessageInput);
        // Input made only of whitespace must leave the list unchanged at three rows.
        input.setText("   ");
        chat.findViewById(R.id.buttonSend).performClick();
        assertEquals(3, list.getAdapter().getItemCount());

        input.setText(" 讲个故事 ");
        chat.findViewById(R.id.buttonSend).performClick();
        assertEquals(4, list.getAdapter().getItemCount());
        // The trailing space in the expected prefix is where Rows.row joins the row's next text,
        // so the message text itself starts "讲个故事" with the leading space of the input gone.
        assertTrue(Rows.row(list, 3).startsWith("讲个故事 "));
        assertEquals("", input.getText().toString());

        // The reply is posted with a delay on the paused main looper; advancing looper time by one
        // second runs it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(Rows.row(list, 4).startsWith("这是对 '讲个故事' 的回复 "));

        chat.findViewById(R.id.buttonBack).performClick();
        assertTrue(chat.isFinishing());
    }
}
