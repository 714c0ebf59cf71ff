package com.valvaria.genie;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int purple_200 = 0x7f0502dc;
        public static int purple_500 = 0x7f0502dd;
        public static int purple_700 = 0x7f0502de;
        public static int teal_200 = 0x7f0502eb;
        public static int teal_700 = 0x7f0502ec;

        public static int white = 0x7f0502ef;
        public static int black = 0x7f050026;

        public static int aladdin_dark_blue = 0x7f05001c;
        public static int aladdin_blue = 0x7f05001b;
        public static int aladdin_gold = 0x7f05001d;
        public static int aladdin_orange = 0x7f05001f;
        public static int aladdin_light_gray = 0x7f05001e;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;
        public static int ic_launcher_foreground_new = 0x7f070094;
        public static int aladdin_logo = 0x7f070077;

        public static int ic_lamp_vector_golden = 0x7f070091;
        public static int ic_lamp_vector_backup = 0x7f070090;
        public static int ic_lamp_round_vector = 0x7f07008e;
        public static int ic_lamp_vector = 0x7f07008f;

        public static int input_background = 0x7f0700a4;
        public static int message_input_background = 0x7f0700ba;

        public static int ic_send = 0x7f07009f;
        public static int ic_voice_input = 0x7f0700a2;
        public static int ic_voice_input_listening = 0x7f0700a3;
        public static int ic_emoji = 0x7f07008c;
        public static int ic_more = 0x7f070099;
        public static int ic_back = 0x7f070088;

        public static int ic_command_group = 0x7f07008b;
        public static int ic_members = 0x7f070098;
        public static int ic_settings = 0x7f0700a0;
        public static int ic_task_history = 0x7f0700a1;
    }

    public static final class id {
        private id() {}

        public static int textViewTitle = 0x7f0801e6;
        public static int coreFeatures = 0x7f08008a;
        public static int editTextTaskInput = 0x7f0800b5;
        public static int buttonSendTask = 0x7f080069;
        public static int textViewTaskId = 0x7f0801e5;

        public static int editTextMessageInput = 0x7f0800b4;
        public static int imageButtonVoiceInput = 0x7f0800e5;
        public static int buttonSend = 0x7f080068;

        public static int buttonEmoji = 0x7f080065;
        public static int buttonMore = 0x7f080066;
        public static int buttonVoiceInput = 0x7f08006a;

        public static int textViewGatewayStatus = 0x7f0801e2;
        public static int textViewModelInfo = 0x7f0801e4;
        public static int textViewHistory = 0x7f0801e3;

        public static int buttonBack = 0x7f080064;

        public static int textViewChatTitle = 0x7f0801e1;
        public static int textViewChatStatus = 0x7f0801e0;
        public static int recyclerViewChatMessages = 0x7f08016c;

        public static int linearInputArea = 0x7f0800f9;

        public static int botGroupContainer = 0x7f08005d;
        public static int bottomNavigation = 0x7f08005f;
        public static int memberListContainer = 0x7f080116;
        public static int memberNameTextView = 0x7f080117;
        public static int memberStatusTextView = 0x7f080118;
        public static int messageContainer = 0x7f08011a;
        public static int messageText = 0x7f08011b;
        public static int messageTimeTextView = 0x7f08011c;
        public static int progressBar = 0x7f080166;
        public static int tabCommandGroup = 0x7f0801bf;
        public static int tabMembers = 0x7f0801c0;
        public static int tabSettings = 0x7f0801c2;
        public static int tabTaskHistory = 0x7f0801c3;
        public static int taskExecutionStatus = 0x7f0801d1;
        public static int taskGpuTextView = 0x7f0801d2;
        public static int taskIdTextView = 0x7f0801d3;
        public static int taskModelTextView = 0x7f0801d4;
        public static int taskProgressBar = 0x7f0801d5;
        public static int taskProgressText = 0x7f0801d6;
        public static int taskRetryButton = 0x7f0801d7;
        public static int taskStatusTextView = 0x7f0801d8;
        public static int timeSeparatorText = 0x7f0801f1;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001d;
        public static int activity_settings = 0x7f0b001f;
        public static int activity_command_group = 0x7f0b001c;
        public static int activity_members = 0x7f0b001e;
        public static int activity_task_history = 0x7f0b0020;
        public static int bot_member_item = 0x7f0b0021;
        public static int chat_activity = 0x7f0b0022;

        public static int message_item = 0x7f0b0046;
        public static int message_item_ai = 0x7f0b0047;
        public static int message_item_ai_chat = 0x7f0b0048;
        public static int message_item_task = 0x7f0b0049;
        public static int message_item_user = 0x7f0b004a;
        public static int message_item_user_chat = 0x7f0b004b;
        public static int message_time_separator = 0x7f0b004c;
        public static int message_time_separator_chat = 0x7f0b004d;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001d;
        public static int chat_title = 0x7f0f002f;

        public static int task_input = 0x7f0f00bb;
        public static int send_button = 0x7f0f00b0;
        public static int gateway_status = 0x7f0f003b;
        public static int ai_model = 0x7f0f001b;
        public static int model_title = 0x7f0f0065;

        public static int connection_status = 0x7f0f0033;
        public static int gateway_disconnected = 0x7f0f003a;
        public static int gateway_connected = 0x7f0f0039;

        public static int progress = 0x7f0f00a9;
        public static int result_prefix = 0x7f0f00aa;
        public static int result_title = 0x7f0f00ab;

        public static int chat_back_button = 0x7f0f0028;
        public static int chat_input_hint = 0x7f0f002a;
        public static int chat_send_button = 0x7f0f002c;
        public static int chat_emoji_button = 0x7f0f0029;
        public static int chat_more_button = 0x7f0f002b;
        public static int chat_status_offline = 0x7f0f002d;
        public static int chat_status_online = 0x7f0f002e;
        public static int chat_voice_button = 0x7f0f0030;

        public static int communication_center = 0x7f0f0032;
        public static int history_title = 0x7f0f003d;
        public static int settings = 0x7f0f00b1;
        public static int status_completed = 0x7f0f00b5;
        public static int status_executing = 0x7f0f00b6;
        public static int status_failed = 0x7f0f00b7;
        public static int status_prefix = 0x7f0f00b8;
        public static int status_waiting = 0x7f0f00b9;
        public static int task_id = 0x7f0f00ba;
        public static int task_submitted = 0x7f0f00bc;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_0 = 0x7f0d0001;
        public static int ic_launcher_background = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0003;
        public static int ic_launcher_round = 0x7f0d0004;
        public static int ic_launcher_round_0 = 0x7f0d0005;
    }

    public static final class xml {
        private xml() {}

        public static int ic_launcher = 0x7f120000;
        public static int ic_launcher_round = 0x7f120001;
        public static int network_security_config = 0x7f120002;
    }

    public static final class style {
        private style() {}

        public static int Theme_AladdinGenie = 0x7f100202;
    }
}
