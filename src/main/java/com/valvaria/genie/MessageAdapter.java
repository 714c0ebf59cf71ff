/*
 * Turns the caller's list of Message objects into RecyclerView rows, choosing a layout and
 * ViewHolder from each message's type code. The list is mutated in place: addMessage and
 * addMessages append and may first add a date separator row when the local day changes, while the
 * three update methods replace the first task row with a matching id by a rebuilt copy. Each
 * change is followed by a notify call so row positions stay in step with list indices. Every
 * ViewHolder formats timestamps with a fresh SimpleDateFormat in the default locale and time zone.
 */
package com.valvaria.genie;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Same values as the Message constants, because getItemViewType returns Message.getType
     * unchanged; any code outside 0 to 3 makes onCreateViewHolder throw.
     */
    private static final int TYPE_USER = 0;
    private static final int TYPE_AI = 1;
    private static final int TYPE_TASK = 2;
    private static final int TYPE_TIME_SEPARATOR = 3;

    private Context context;
    /**
     * Kept by reference, not copied; changes made here are seen by whoever owns the list, and
     * changes made there need a notify call on this adapter.
     */
    private List<Message> messages;

    public MessageAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    // 添加消息
    public void addMessage(Message message) {
        if (needTimeSeparator(message)) {
            insertTimeSeparator(message.getTimestamp());
        }
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    // 添加多条消息
    public void addMessages(List<Message> newMessages) {
        // The messages from start on are not yet notified; a separator reports them first.
        int start = messages.size();
        for (int i = 0; i < newMessages.size(); i++) {
            Message message = newMessages.get(i);
            // With an empty list the first message is added without any check, so a conversation
            // never starts with a separator.
            if (i == 0 && messages.size() > 0) {
                if (needTimeSeparator(message)) {
                    insertTimeSeparator(message.getTimestamp());
                    start = messages.size();
                }
            } else if (i > 0 && needTimeSeparator(message, newMessages.get(i - 1))) {
                notifyItemRangeInserted(start, messages.size() - start);
                insertTimeSeparator(message.getTimestamp());
                start = messages.size();
            }
            messages.add(message);
        }
        notifyItemRangeInserted(start, messages.size() - start);
    }

    // 更新任务状态消息
    public void updateTaskStatus(String taskId, String newStatus) {
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            // Task rows created without TaskInfo are skipped rather than matched.
            if (message.getType() == TYPE_TASK && message.getTaskInfo() != null && 
                message.getTaskInfo().getTaskId().equals(taskId)) {
                Message.TaskInfo oldTaskInfo = message.getTaskInfo();
                Message.TaskInfo newTaskInfo = new Message.TaskInfo(
                    oldTaskInfo.getTaskId(),
                    newStatus,
                    oldTaskInfo.getModelName(),
                    oldTaskInfo.getGpuNode(),
                    oldTaskInfo.getProgress(),
                    oldTaskInfo.isFailed(),
                    oldTaskInfo.getErrorMessage()
                );
                Message updatedMessage = new Message(
                    TYPE_TASK, 
                    message.getContent(), 
                    message.getTimestamp(), 
                    newTaskInfo
                );
                // Replacing at index i keeps the row's position, so notifyItemChanged(i) rebinds
                // just that one row.
                messages.set(i, updatedMessage);
                notifyItemChanged(i);
                break;
            }
        }
    }

    // 更新任务进度
    public void updateTaskProgress(String taskId, int progress) {
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message.getType() == TYPE_TASK && message.getTaskInfo() != null && 
                message.getTaskInfo().getTaskId().equals(taskId)) {
                Message.TaskInfo oldTaskInfo = message.getTaskInfo();
                Message.TaskInfo newTaskInfo = new Message.TaskInfo(
                    oldTaskInfo.getTaskId(),
                    oldTaskInfo.getStatus(),
                    oldTaskInfo.getModelName(),
                    oldTaskInfo.getGpuNode(),
                    progress,
                    oldTaskInfo.isFailed(),
                    oldTaskInfo.getErrorMessage()
                );
                Message updatedMessage = new Message(
                    TYPE_TASK, 
                    message.getContent(), 
                    message.getTimestamp(), 
                    newTaskInfo
                );
                messages.set(i, updatedMessage);
                notifyItemChanged(i);
                break;
            }
        }
    }

    // 更新任务失败状态
    public void updateTaskError(String taskId, String errorMessage) {
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message.getType() == TYPE_TASK && message.getTaskInfo() != null && 
                message.getTaskInfo().getTaskId().equals(taskId)) {
                Message.TaskInfo oldTaskInfo = message.getTaskInfo();
                Message.TaskInfo newTaskInfo = new Message.TaskInfo(
                    oldTaskInfo.getTaskId(),
                    oldTaskInfo.getStatus(),
                    oldTaskInfo.getModelName(),
                    oldTaskInfo.getGpuNode(),
                    oldTaskInfo.getProgress(),
                    true,
                    errorMessage
                );
                Message updatedMessage = new Message(
                    TYPE_TASK, 
                    message.getContent(), 
                    message.getTimestamp(), 
                    newTaskInfo
                );
                messages.set(i, updatedMessage);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        
        switch (viewType) {
            case TYPE_USER:
                view = inflater.inflate(R.layout.message_item_user_chat, parent, false);
                return new UserMessageViewHolder(view);
            case TYPE_AI:
                view = inflater.inflate(R.layout.message_item_ai_chat, parent, false);
                return new AIMessageViewHolder(view);
            case TYPE_TASK:
                view = inflater.inflate(R.layout.message_item_task, parent, false);
                return new TaskMessageViewHolder(view);
            case TYPE_TIME_SEPARATOR:
                view = inflater.inflate(R.layout.message_time_separator_chat, parent, false);
                return new TimeSeparatorViewHolder(view);
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Message message = messages.get(position);
        // Dispatch uses the holder's view type, which matches the message at this position because
        // both come from getItemViewType, so each cast fits.
        int viewType = holder.getItemViewType();
        
        switch (viewType) {
            case TYPE_USER:
                ((UserMessageViewHolder) holder).bind(message);
                break;
            case TYPE_AI:
                ((AIMessageViewHolder) holder).bind(message);
                break;
            case TYPE_TASK:
                ((TaskMessageViewHolder) holder).bind(message);
                break;
            case TYPE_TIME_SEPARATOR:
                ((TimeSeparatorViewHolder) holder).bind(message);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type code is returned as the view type, so separators and task rows get their own
        // holder pools.
        return messages.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    // 判断是否需要添加时间分割线
    private boolean needTimeSeparator(Message currentMessage) {
        // No earlier row means nothing to compare against, so the answer is false.
        if (messages.isEmpty()) return false;
        
        Message lastMessage = messages.get(messages.size() - 1);
        return needTimeSeparator(currentMessage, lastMessage);
    }

    /**
     * Compares local calendar dates, not elapsed time: 23:59 and 00:01 the next day differ and
     * need a separator, while 00:01 and 23:59 on the same day do not. The default time zone
     * decides where a day ends.
     */
    private boolean needTimeSeparator(Message current, Message last) {
        long currentTimestamp = current.getTimestamp();
        long lastTimestamp = last.getTimestamp();
        
        // 简单判断是否跨天
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDate = dateFormat.format(new Date(currentTimestamp));
        String lastDate = dateFormat.format(new Date(lastTimestamp));
        
        return !currentDate.equals(lastDate);
    }

    // 在列表末尾插入时间分割线
    private void insertTimeSeparator(long timestamp) {
        // Content is empty; only the timestamp is used, shown as month and day by
        // TimeSeparatorViewHolder.
        Message separator = new Message(TYPE_TIME_SEPARATOR, "", timestamp);
        messages.add(separator);
        // Notified at once so the separator's position is reported before the message that follows
        // it is added.
        notifyItemInserted(messages.size() - 1);
    }

    // 用户消息ViewHolder
    private static class UserMessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView messageTime;

        public UserMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.messageText);
            messageTime = itemView.findViewById(R.id.messageTimeTextView);
        }

        /**
         * HH:mm uses a 24-hour clock, so a message sent at 3:05 in the afternoon shows 15:05.
         */
        public void bind(Message message) {
            messageText.setText(message.getContent());
            
            // 格式化时间
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String time = dateFormat.format(new Date(message.getTimestamp()));
            messageTime.setText(time);
        }
    }

    // AI消息ViewHolder
    private static class AIMessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView messageTime;

        public AIMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.messageText);
            messageTime = itemView.findViewById(R.id.messageTimeTextView);
        }

        /**
         * Formats like the user holder; only the inflated layout differs.
         */
        public void bind(Message message) {
            messageText.setText(message.getContent());
            
            // 格式化时间
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String time = dateFormat.format(new Date(message.getTimestamp()));
            messageTime.setText(time);
        }
    }

    // 任务状态ViewHolder
    private static class TaskMessageViewHolder extends RecyclerView.ViewHolder {
        TextView taskStatusTextView;
        TextView taskModelTextView;
        TextView taskGpuTextView;
        ProgressBar taskProgressBar;
        TextView taskProgressText;
        TextView taskIdTextView;
        Button taskRetryButton;
        TextView messageTime;

        public TaskMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            taskStatusTextView = itemView.findViewById(R.id.taskStatusTextView);
            taskModelTextView = itemView.findViewById(R.id.taskModelTextView);
            taskGpuTextView = itemView.findViewById(R.id.taskGpuTextView);
            taskProgressBar = itemView.findViewById(R.id.taskProgressBar);
            taskProgressText = itemView.findViewById(R.id.taskProgressText);
            taskIdTextView = itemView.findViewById(R.id.taskIdTextView);
            taskRetryButton = itemView.findViewById(R.id.taskRetryButton);
            messageTime = itemView.findViewById(R.id.messageTimeTextView);
        }

        /**
         * The time is set for every task row; without taskInfo the other fields are cleared, so a
         * recycled holder keeps nothing of the previous row's task.
         */
        public void bind(Message message) {
            Message.TaskInfo taskInfo = message.getTaskInfo();
            
            // 格式化时间
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String time = dateFormat.format(new Date(message.getTimestamp()));
            messageTime.setText(time);
            
            if (taskInfo != null) {
                // 设置任务状态文本
                taskStatusTextView.setText(formatTaskStatus(taskInfo.getStatus()));
                taskModelTextView.setText("模型: " + taskInfo.getModelName());
                taskGpuTextView.setText("GPU: " + taskInfo.getGpuNode());
                taskProgressBar.setProgress(taskInfo.getProgress());
                
                // The failure flag, not the status string, chooses the error text and colour, so
                // the status label and the failure display are set independently.
                if (taskInfo.isFailed()) {
                    taskProgressText.setText("执行失败: " + taskInfo.getErrorMessage());
                    taskStatusTextView.setTextColor(Color.RED); // 红色表示错误
                } else {
                    // For a task at 40 percent this reads the prefix followed by 40%.
                    taskProgressText.setText("进度: " + taskInfo.getProgress() + "%");
                    taskStatusTextView.setTextColor(0xFF003366); // 深蓝色表示正常
                }
                
                taskIdTextView.setText("任务 #" + taskInfo.getTaskId());
                taskRetryButton.setOnClickListener(v -> {
                });
            } else {
                taskStatusTextView.setText("");
                taskModelTextView.setText("");
                taskGpuTextView.setText("");
                taskProgressBar.setProgress(0);
                taskProgressText.setText("");
                taskIdTextView.setText("");
            }
        }

        // 格式化任务状态文本
        private String formatTaskStatus(String status) {
            // Maps the four known status strings to display labels; anything else, such as an
            // unknown state name, is returned unchanged.
            switch (status) {
                case "pending":
                    return "等待调度";
                case "executing":
                    return "正在执行";
                case "completed":
                    return "已完成";
                case "failed":
                    return "执行失败";
                default:
                    return status;
            }
        }
    }

    // 时间分割线ViewHolder
    private static class TimeSeparatorViewHolder extends RecyclerView.ViewHolder {
        TextView timeSeparatorText;

        public TimeSeparatorViewHolder(@NonNull View itemView) {
            super(itemView);
            timeSeparatorText = itemView.findViewById(R.id.timeSeparatorText);
        }

        /**
         * Month and day are each zero-padded to two digits and the year is omitted, so separators
         * from different years can read the same.
         */
        public void bind(Message message) {
            // 格式化时间显示
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
            String time = dateFormat.format(new Date(message.getTimestamp()));
            timeSeparatorText.setText(time);
        }
    }
}
