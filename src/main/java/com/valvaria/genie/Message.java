/*
 * Holds one chat row: a type code, text, a millisecond timestamp and, for task rows, a nested
 * TaskInfo carrying the task's id, status, model, GPU node, progress, failure flag and error text.
 * Both classes expose only getters, so changing a row means building a new object, which is how
 * MessageAdapter applies task updates.
 */
package com.valvaria.genie;

public class Message {
    /**
     * These codes double as RecyclerView view types, so each value needs a matching case in
     * MessageAdapter or creating its row throws.
     */
    public static final int TYPE_USER = 0;
    public static final int TYPE_AI = 1;
    public static final int TYPE_TASK = 2;
    public static final int TYPE_TIME_SEPARATOR = 3; // 时间分割线类型

    private int type; // 0: 用户消息, 1: AI回复, 2: 任务执行状态, 3: 时间分割线
    private String content;
    /**
     * Epoch milliseconds, as produced by System.currentTimeMillis; the adapter formats it in the
     * device's default time zone.
     */
    private long timestamp;
    private TaskInfo taskInfo; // 任务相关信息

    /**
     * Leaves taskInfo null; a task row built this way shows only its time when bound.
     */
    public Message(int type, String content, long timestamp) {
        this.type = type;
        this.content = content;
        this.timestamp = timestamp;
    }

    // 创建任务执行状态消息的构造函数
    public Message(int type, String content, long timestamp, TaskInfo taskInfo) {
        this(type, content, timestamp);
        this.taskInfo = taskInfo;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    // 任务信息内部类
    public static class TaskInfo {
        private String taskId;
        /**
         * Compared by exact string in the adapter's label mapping; any other value is displayed
         * unchanged.
         */
        private String status; // pending, executing, completed, failed
        private String modelName;
        private String gpuNode;
        /**
         * Passed straight to ProgressBar.setProgress and also shown as text followed by a percent
         * sign.
         */
        private int progress; // 百分比
        private boolean isFailed;
        private String errorMessage;

        public TaskInfo(String taskId, String status, String modelName, String gpuNode, 
                        int progress, boolean isFailed, String errorMessage) {
            this.taskId = taskId;
            this.status = status;
            this.modelName = modelName;
            this.gpuNode = gpuNode;
            this.progress = progress;
            this.isFailed = isFailed;
            this.errorMessage = errorMessage;
        }

        public String getTaskId() { return taskId; }
        public String getStatus() { return status; }
        public String getModelName() { return modelName; }
        public String getGpuNode() { return gpuNode; }
        public int getProgress() { return progress; }
        public boolean isFailed() { return isFailed; }
        public String getErrorMessage() { return errorMessage; }
    }
}
