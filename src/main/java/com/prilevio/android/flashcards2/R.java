package com.prilevio.android.flashcards2;

public final class R {
    public static final class array {
        public static final int themes=0x7f060000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int lightEntryColor=0x7f070000;
        public static final int lightEntrySelected=0x7f070001;
        public static final int lightTextColor=0x7f070002;
        public static final int listEntryColor=0x7f070003;
        public static final int listEntrySelected=0x7f070004;
        public static final int listTextColor=0x7f070005;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int gradient=0x7f020000;
        public static final int gradientbuttongreen=0x7f020001;
        public static final int gradientbuttonred=0x7f020002;
        public static final int gradientbuttonyellow=0x7f020003;
        public static final int gradientlight=0x7f020004;
        public static final int gradientlightrect=0x7f020005;
        public static final int gradientrect=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int menulightrect=0x7f020008;
        public static final int menurect=0x7f020009;
        public static final int tbgradient=0x7f02000a;
        public static final int tbgradientrect=0x7f02000b;
        public static final int transparent=0x7f02000c;
    }
    public static final class id {
        public static final int Refresh=0x7f0c0001;
        public static final int action_clear=0x7f0c003b;
        public static final int action_dbops=0x7f0c0037;
        public static final int action_deck=0x7f0c003f;
        public static final int action_export=0x7f0c003e;
        public static final int action_fmthelp=0x7f0c003d;
        public static final int action_help=0x7f0c0039;
        public static final int action_image=0x7f0c003c;
        public static final int action_jump=0x7f0c0041;
        public static final int action_move=0x7f0c0040;
        public static final int action_rename=0x7f0c003a;
        public static final int action_search=0x7f0c0038;
        public static final int action_settings=0x7f0c0036;
        public static final int alert=0x7f0c0022;
        public static final int alertText=0x7f0c0023;
        public static final int backup=0x7f0c0004;
        public static final int backuptext=0x7f0c0003;
        public static final int comment=0x7f0c000d;
        public static final int count=0x7f0c001c;
        public static final int customedit=0x7f0c0024;
        public static final int customprompt=0x7f0c0025;
        public static final int dataopsbg=0x7f0c0000;
        public static final int datasource=0x7f0c001f;
        public static final int deckdelete=0x7f0c0029;
        public static final int deckentry=0x7f0c0027;
        public static final int deckicon=0x7f0c002a;
        public static final int deckinfo=0x7f0c002e;
        public static final int deckleft=0x7f0c0028;
        public static final int decklockbutton=0x7f0c002b;
        public static final int deckmultiline=0x7f0c002d;
        public static final int deckname=0x7f0c000b;
        public static final int deckright=0x7f0c002c;
        public static final int editText=0x7f0c0031;
        public static final int editcardbg=0x7f0c0030;
        public static final int editdeckbg=0x7f0c0009;
        public static final int editfield=0x7f0c0026;
        public static final int hidden=0x7f0c0017;
        public static final int icon=0x7f0c0013;
        public static final int importbg=0x7f0c001d;
        public static final int lessMarkup=0x7f0c001a;
        public static final int listView=0x7f0c002f;
        public static final int locked=0x7f0c0016;
        public static final int namelabel=0x7f0c000a;
        public static final int prompt=0x7f0c0033;
        public static final int refreshtext=0x7f0c0002;
        public static final int relativeLayout=0x7f0c0015;
        public static final int restore=0x7f0c0005;
        public static final int restoretext=0x7f0c0006;
        public static final int searchbg=0x7f0c0020;
        public static final int selector=0x7f0c0032;
        public static final int spinbox=0x7f0c0008;
        public static final int spinner=0x7f0c0034;
        public static final int style=0x7f0c000f;
        public static final int template=0x7f0c0012;
        public static final int temporary=0x7f0c0019;
        public static final int textView=0x7f0c0007;
        public static final int textView2=0x7f0c000e;
        public static final int textView3=0x7f0c0010;
        public static final int textView4=0x7f0c0014;
        public static final int textView5=0x7f0c001b;
        public static final int textView6=0x7f0c0011;
        public static final int textView7=0x7f0c001e;
        public static final int textView9=0x7f0c0021;
        public static final int textview1=0x7f0c000c;
        public static final int virtual=0x7f0c0018;
        public static final int webView=0x7f0c0035;
    }
    public static final class layout {
        public static final int activity_database_ops=0x7f030000;
        public static final int activity_edit_deck=0x7f030001;
        public static final int activity_import=0x7f030002;
        public static final int activity_search=0x7f030003;
        public static final int customalert=0x7f030004;
        public static final int customtextbox=0x7f030005;
        public static final int deckentry=0x7f030006;
        public static final int decklist=0x7f030007;
        public static final int edit_card=0x7f030008;
        public static final int selectdeck=0x7f030009;
        public static final int show_card=0x7f03000a;
    }
    public static final class menu {
        public static final int deck_view=0x7f0b0000;
        public static final int menu_database_ops=0x7f0b0001;
        public static final int menu_edit_card=0x7f0b0002;
        public static final int menu_edit_deck=0x7f0b0003;
        public static final int menu_view_card=0x7f0b0004;
        public static final int none=0x7f0b0005;
        public static final int show_cab_menu=0x7f0b0006;
    }
    public static final class raw {
        public static final int basecards=0x7f050000;
        public static final int darkmodern=0x7f050001;
        public static final int formal=0x7f050002;
        public static final int modern=0x7f050003;
        public static final int terminal=0x7f050004;
    }
    public static final class string {
        public static final int L_comment=0x7f090000;
        public static final int L_count=0x7f090001;
        public static final int L_flags=0x7f090002;
        public static final int L_icon=0x7f090003;
        public static final int L_name=0x7f090004;
        public static final int L_style=0x7f090005;
        public static final int L_tags=0x7f090006;
        public static final int L_template=0x7f090007;
        public static final int action_settings=0x7f090008;
        public static final int app_name=0x7f090009;
        public static final int clear=0x7f09000a;
        public static final int comment=0x7f09000b;
        public static final int deckname=0x7f09000c;
        public static final int export=0x7f09000d;
        public static final int fmthelp=0x7f09000e;
        public static final int getimage=0x7f09000f;
        public static final int help=0x7f090010;
        public static final int hidden=0x7f090011;
        public static final int jump=0x7f090012;
        public static final int lessMarkup=0x7f090013;
        public static final int locked=0x7f090014;
        public static final int maintenance=0x7f090015;
        public static final int move=0x7f090016;
        public static final int rename=0x7f090017;
        public static final int search=0x7f090018;
        public static final int style=0x7f090019;
        public static final int tags=0x7f09001a;
        public static final int temp=0x7f09001b;
        public static final int template=0x7f09001c;
        public static final int title_activity_database_ops=0x7f09001d;
        public static final int title_activity_deck_view=0x7f09001e;
        public static final int title_activity_edit_card=0x7f09001f;
        public static final int title_activity_edit_deck=0x7f090020;
        public static final int title_activity_import=0x7f090021;
        public static final int title_activity_search=0x7f090022;
        public static final int title_activity_settings=0x7f090023;
        public static final int virtual=0x7f090024;
    }
    public static final class style {
        public static final int AppTheme=0x7f0a0000;
        public static final int DeviceDark=0x7f0a0004;
        public static final int DeviceDial=0x7f0a0006;
        public static final int DeviceLight=0x7f0a0005;
        public static final int DeviceOnly=0x7f0a0001;
        public static final int MyDarkTheme=0x7f0a0002;
        public static final int MyLightTheme=0x7f0a0003;
        public static final int abdark=0x7f0a0007;
        public static final int ablight=0x7f0a0008;
        public static final int alertdark=0x7f0a0009;
        public static final int alertlight=0x7f0a000a;
        public static final int checkdark=0x7f0a000b;
        public static final int checklight=0x7f0a000c;
        public static final int clearbuttons=0x7f0a000d;
        public static final int lvlight=0x7f0a000e;
        public static final int spindark=0x7f0a000f;
        public static final int spinlight=0x7f0a0010;
    }
    public static final class xml {
        public static final int exp_prefs=0x7f040000;
        public static final int path_prefs=0x7f040001;
        public static final int pref_headers=0x7f040002;
        public static final int searchable=0x7f040003;
        public static final int vis_prefs=0x7f040004;
    }
}
