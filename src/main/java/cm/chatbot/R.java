package cm.chatbot;

public final class R {
    public static final class attr {
    }
    public static final class style {
        public static final int ActionBarStyle=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int MyTheme_ActionBar_SubTitleTextStyle=0x7f090002;
        public static final int MyTheme_ActionBar_TitleTextStyle=0x7f090003;
        public static final int SplashTheme=0x7f090004;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int player_error=0x7f080001;
        public static final int seek_to=0x7f080002;
        public static final int seek_to_hint=0x7f080003;
    }
    public static final class menu {
        public static final int menu_right=0x7f070000;
    }
    public static final class layout {
        public static final int activity_buying=0x7f060000;
        public static final int activity_chat=0x7f060001;
        public static final int activity_menu=0x7f060002;
        public static final int activity_video=0x7f060003;
        public static final int chat_images_grid=0x7f060004;
        public static final int chat_message_bot=0x7f060005;
        public static final int chat_message_typing=0x7f060006;
        public static final int chat_message_user=0x7f060007;
        public static final int chat_to_buy=0x7f060008;
    }
    public static final class id {
        public static final int button=0x7f050000;
        public static final int buttonBought=0x7f050001;
        public static final int buttonCancel=0x7f050002;
        public static final int buyButton=0x7f050003;
        public static final int buyButtonContainer=0x7f050004;
        public static final int chatHistoryListView=0x7f050005;
        public static final int chatMessageEditText=0x7f050006;
        public static final int complex=0x7f050007;
        public static final int date=0x7f050008;
        public static final int footer=0x7f050009;
        public static final int form=0x7f05000a;
        public static final int goButton=0x7f05000b;
        public static final int grid=0x7f05000c;
        public static final int header=0x7f05000d;
        public static final int helpImage=0x7f05000e;
        public static final int imageView4=0x7f05000f;
        public static final int interpretation=0x7f050010;
        public static final int menu_share=0x7f050011;
        public static final int movie=0x7f050012;
        public static final int onsiteInfo=0x7f050013;
        public static final int onsiteInfoContainer=0x7f050014;
        public static final int rootLayout=0x7f050015;
        public static final int sendImage=0x7f050016;
        public static final int sendSwitcher=0x7f050017;
        public static final int text=0x7f050018;
        public static final int textComplex=0x7f050019;
        public static final int textDate=0x7f05001a;
        public static final int textMovie=0x7f05001b;
        public static final int textView=0x7f05001c;
        public static final int textView1=0x7f05001d;
        public static final int textView2=0x7f05001e;
        public static final int textView3=0x7f05001f;
        public static final int textViewComplex=0x7f050020;
        public static final int textViewDate=0x7f050021;
        public static final int textViewMovie=0x7f050022;
        public static final int textViewTime=0x7f050023;
        public static final int time=0x7f050024;
        public static final int typingGifView=0x7f050025;
        public static final int webview=0x7f050026;
        public static final int wrapper=0x7f050027;
        public static final int youtube_view=0x7f050028;
    }
    public static final class drawable {
        public static final int actionbar_space_between_icon_and_title=0x7f040000;
        public static final int background=0x7f040001;
        public static final int background_splash=0x7f040002;
        public static final int ic_launcher=0x7f040003;
        public static final int logo=0x7f040004;
        public static final int msg_bot=0x7f040005;
        public static final int msg_user=0x7f040006;
        public static final int msg_user_green=0x7f040007;
        public static final int msg_user_pink=0x7f040008;
        public static final int play1=0x7f040009;
        public static final int play2=0x7f04000a;
        public static final int question=0x7f04000b;
        public static final int rounded_bg=0x7f04000c;
        public static final int rounded_bg_gray=0x7f04000d;
        public static final int sendwhite=0x7f04000e;
        public static final int share_selector=0x7f04000f;
        public static final int sharewhite=0x7f040010;
        public static final int typing=0x7f040011;
        public static final int typingsmall=0x7f040012;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f030000;
        public static final int activity_vertical_margin=0x7f030001;
        public static final int dialog_logger_height=0x7f030002;
    }
    public static final class color {
        public static final int black=0x7f020000;
    }
    public static final class anim {
        public static final int fade_in=0x7f010000;
        public static final int fade_out=0x7f010001;
    }
}
