package com.seldafen.tunnel;

public final class R {
    private R() {
    }

    public static final class string {
        public static int channel_account_description = 2131755312;
        public static int channel_account_name = 2131755313;
        public static int channel_tunnel_description = 2131755314;
        public static int channel_tunnel_name = 2131755315;
        public static int notice_allowance_low_body = 2131756254;
        public static int notice_allowance_low_title = 2131756255;
        public static int notice_allowance_spent_body = 2131756256;
        public static int notice_allowance_spent_title = 2131756257;
        public static int notice_backup_spent_body = 2131756258;
        public static int notice_backup_spent_title = 2131756259;
        public static int notice_blocked_offline_body = 2131756260;
        public static int notice_blocked_offline_title = 2131756261;
        public static int notice_data_use_required_body = 2131756262;
        public static int notice_data_use_required_title = 2131756263;
        public static int notice_dropped_body = 2131756264;
        public static int notice_dropped_title = 2131756265;
        public static int notice_halted_body_allowance = 2131756266;
        public static int notice_halted_body_generic = 2131756267;
        public static int notice_halted_body_subscription = 2131756268;
        public static int notice_halted_title = 2131756269;
        public static int notice_mesh_action_allow = 2131756270;
        public static int notice_mesh_action_approve = 2131756271;
        public static int notice_mesh_action_choose_location = 2131756272;
        public static int notice_mesh_action_extend = 2131756273;
        public static int notice_mesh_action_remove = 2131756274;
        public static int notice_mesh_e1_body = 2131756275;
        public static int notice_mesh_e1_title = 2131756276;
        public static int notice_mesh_e2_body = 2131756277;
        public static int notice_mesh_e2_title = 2131756278;
        public static int notice_mesh_e3_body = 2131756279;
        public static int notice_mesh_e3_title = 2131756280;
        public static int notice_mesh_e4_body = 2131756281;
        public static int notice_mesh_e4_title = 2131756282;
        public static int notice_mesh_e5_body = 2131756283;
        public static int notice_mesh_e5_title = 2131756284;
        public static int notice_mesh_e6_body = 2131756285;
        public static int notice_mesh_e6_title = 2131756286;
        public static int notice_mesh_e7_body = 2131756287;
        public static int notice_mesh_e7_title = 2131756288;
        public static int notice_mesh_e8_body = 2131756289;
        public static int notice_mesh_e8_title = 2131756290;
        public static int notice_mesh_e8_title_code = 2131756291;
        public static int notice_mesh_e9_body = 2131756292;
        public static int notice_mesh_e9_title = 2131756293;
        public static int notice_not_flowing_body = 2131756294;
        public static int notice_not_flowing_title = 2131756295;
        public static int tunnel_status_blocked = 2131756743;
        public static int tunnel_status_checking = 2131756744;
        public static int tunnel_status_connected = 2131756745;
        public static int tunnel_status_connecting = 2131756746;
        public static int tunnel_status_degraded = 2131756747;
        public static int tunnel_status_disconnected = 2131756748;
        public static int tunnel_status_failed = 2131756749;
        public static int tunnel_status_mesh_only = 2131756750;
        public static int tunnel_status_reconnecting = 2131756751;
        public static int tunnel_status_via_exit = 2131756752;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 2131230847;

        private drawable() {
        }
    }
}
