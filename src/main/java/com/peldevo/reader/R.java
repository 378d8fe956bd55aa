package com.peldevo.reader;

public final class R {
    public static final class attr {
        public static final int collapsible=0x7f010121;
        public static final int handle_trackball_press=0x7f010125;
        public static final int indent_width=0x7f010124;
        public static final int indicator_background=0x7f010127;
        public static final int indicator_gravity=0x7f010126;
        public static final int row_background=0x7f010128;
        public static final int src_collapsed=0x7f010123;
        public static final int src_expanded=0x7f010122;
    }
    public static final class drawable {
        public static final int collapsed=0x7f020064;
        public static final int divider=0x7f020069;
        public static final int expanded=0x7f02006b;
        public static final int icon=0x7f020082;
    }
    public static final class id {
        public static final int bottom=0x7f0f001c;
        public static final int center=0x7f0f001d;
        public static final int center_horizontal=0x7f0f001e;
        public static final int center_vertical=0x7f0f001f;
        public static final int clip_horizontal=0x7f0f002b;
        public static final int clip_vertical=0x7f0f002c;
        public static final int collapse_all_menu_item=0x7f0f0127;
        public static final int collapsible_menu_item=0x7f0f0128;
        public static final int context_menu_collapse=0x7f0f011a;
        public static final int context_menu_delete=0x7f0f011b;
        public static final int context_menu_expand_all=0x7f0f0118;
        public static final int context_menu_expand_item=0x7f0f0119;
        public static final int demo_list_checkbox=0x7f0f00a0;
        public static final int demo_list_item_description=0x7f0f009f;
        public static final int demo_list_item_level=0x7f0f009e;
        public static final int expand_all_menu_item=0x7f0f0126;
        public static final int fancy_menu_item=0x7f0f0125;
        public static final int fill=0x7f0f002d;
        public static final int fill_horizontal=0x7f0f002e;
        public static final int fill_vertical=0x7f0f0021;
        public static final int left=0x7f0f0022;
        public static final int mainTreeView=0x7f0f00dd;
        public static final int right=0x7f0f0023;
        public static final int simple_menu_item=0x7f0f0124;
        public static final int top=0x7f0f0025;
        public static final int treeview_list_item_frame=0x7f0f0113;
        public static final int treeview_list_item_image=0x7f0f0112;
        public static final int treeview_list_item_image_layout=0x7f0f0111;
    }
    public static final class layout {
        public static final int demo_list_item=0x7f040025;
        public static final int main_demo=0x7f040043;
        public static final int tree_list_item_wrapper=0x7f040057;
    }
    public static final class menu {
        public static final int context_menu=0x7f100002;
        public static final int main_menu=0x7f100004;
    }
    public static final class raw {
        public static final int empty=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f080014;
        public static final int collapse_all_condesed=0x7f080025;
        public static final int collapse_all_menu=0x7f080026;
        public static final int collapsible_condensed_disable=0x7f080027;
        public static final int collapsible_condensed_enable=0x7f080028;
        public static final int collapsible_menu_disable=0x7f080029;
        public static final int collapsible_menu_enable=0x7f08002a;
        public static final int delete_menu=0x7f08002e;
        public static final int delete_menu_condensed=0x7f08002f;
        public static final int expand_all_condensed=0x7f08006a;
        public static final int expand_all_menu=0x7f08006b;
        public static final int expand_menu=0x7f08006c;
        public static final int expand_menu_condensed=0x7f08006d;
        public static final int fancy_menu_condensed=0x7f08006e;
        public static final int fancy_menu_name=0x7f08006f;
        public static final int max_book_title_display_length;
        public static final int simple_menu_condensed=0x7f08009c;
        public static final int simple_menu_name=0x7f08009d;

        static {
            max_book_title_display_length = 0x7f080090;
        }
    }
    public static final class style {
        public static final int treeViewListStyle=0x7f0c0168;
    }
    public static final class styleable {
        /** Attributes that can be used with a TreeViewList. */
        public static final int[] TreeViewList = {
            0x7f010121, 0x7f010122, 0x7f010123, 0x7f010124,
            0x7f010125, 0x7f010126, 0x7f010127, 0x7f010128
        };
        public static final int TreeViewList_collapsible = 0;
        public static final int TreeViewList_handle_trackball_press = 4;
        public static final int TreeViewList_indent_width = 3;
        public static final int TreeViewList_indicator_background = 6;
        public static final int TreeViewList_indicator_gravity = 5;
        public static final int TreeViewList_row_background = 7;
        public static final int TreeViewList_src_collapsed = 2;
        public static final int TreeViewList_src_expanded = 1;
    }
}
