/*
 * Tests MessageAdapter on a list the test owns, so the adapter's insertions can be read back
 * directly. An observer replays each insert notification into notified. notified must end equal to
 * the list, proving every inserted row, date separators included, was reported at its position.
 * The second test checks that task updates reach only the row whose task id matches.
 */
package com.valvaria.genie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {
    /**
     * One day in milliseconds, used to move message times onto following days.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final List<Message> messages = new ArrayList<>();
    /**
     * The adapter writes into messages itself, which is what types and the assertions read.
     */
    private final MessageAdapter adapter = new MessageAdapter(RuntimeEnvironment.getApplication(), messages);

    /** The rows as a RecyclerView learns of them, one insert notification at a time. */
    private final List<Message> notified = new ArrayList<>();

    {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                for (int i = start; i < start + count; i++) {
                    // Inserting at the notified position mirrors the list, so a missed or
                    // misplaced notification leaves notified unequal to messages.
                    notified.add(i, messages.get(i));
                }
            }
        });
    }

    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (Message message : messages) {
            types.add(message.getType());
        }
        return types;
    }

    @Test
    public void aNewDayGetsADateSeparator() {
        Calendar noon = Calendar.getInstance();
        // Noon keeps a one-minute step and whole-day steps inside the intended calendar days, even
        // across a one-hour clock shift.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long today = noon.getTimeInMillis();

        adapter.addMessage(new Message(Message.TYPE_USER, "a", today));
        adapter.addMessage(new Message(Message.TYPE_AI, "b", today + 60_000));
        adapter.addMessage(new Message(Message.TYPE_USER, "c", today + DAY));
        // No separator before the first message; "a" is user (0), "b" the same day is AI (1), and
        // "c" a day later gets a separator (3) before its user row.
        assertEquals(List.of(0, 1, 3, 0), types());

        adapter.addMessages(List.of(new Message(Message.TYPE_AI, "d", today + 2 * DAY),
                new Message(Message.TYPE_USER, "e", today + 2 * DAY), new Message(Message.TYPE_AI, "f", today + 3 * DAY)));
        // In a batch each message is checked on its own: "d" on a new day gets 3,1, "e" the same
        // day gets 0, "f" on the next day gets 3,1.
        assertEquals(List.of(0, 1, 3, 0, 3, 1, 0, 3, 1), types());
        // Index 7 is the separator before "f", and it carries that message's timestamp.
        assertEquals(today + 3 * DAY, messages.get(7).getTimestamp());
        assertEquals(9, adapter.getItemCount());
        assertEquals(messages, notified);
    }

    @Test
    public void taskUpdatesReplaceOnlyTheMatchingTaskRow() {
        for (String id : new String[] {"7", "8"}) {
            // Two task rows, ids 7 and 8, both pending at progress 0.
            adapter.addMessage(new Message(Message.TYPE_TASK, "任务已提交", System.currentTimeMillis(),
                    new Message.TaskInfo(id, "pending", "", "", 0, false, null)));
        }
        // All three updates name task 8, which is row 1.
        adapter.updateTaskStatus("8", "executing");
        adapter.updateTaskProgress("8", 40);
        adapter.updateTaskError("8", "超时");

        Message.TaskInfo updated = messages.get(1).getTaskInfo();
        assertEquals("executing", updated.getStatus());
        assertEquals(40, updated.getProgress());
        // Setting an error also marks the task failed.
        assertTrue(updated.isFailed());
        assertEquals("超时", updated.getErrorMessage());
        Message.TaskInfo other = messages.get(0).getTaskInfo();
        assertEquals("pending", other.getStatus());
        assertEquals(0, other.getProgress());
        assertFalse(other.isFailed());
    }
}
