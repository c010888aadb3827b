package res;
public final class BoolResources {
        public static final int abc_action_bar_embed_tabs=0x7f0c0001;
        public static final int abc_allow_stacked_button_bar=0x7f0c0002;
        public static final int abc_config_actionMenuItemAllCaps=0x7f0c0003;
        public static final int mtrl_btn_textappearance_all_caps=0x7f0c0000;
}
