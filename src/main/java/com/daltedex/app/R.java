package com.daltedex.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0022;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f08008a;
        public static int ic_launcher_foreground = 0x7f08008b;
        public static int logo_daltedex = 0x7f080093;
        public static int logo_whatsapp = 0x7f080095;
        public static int logo_yape = 0x7f080096;
        public static int logo_plin = 0x7f080094;
        public static int ic3d_nuevo = 0x7f08007d;
        public static int ic3d_cobrar = 0x7f080077;
        public static int ic3d_ruta = 0x7f080081;
        public static int ic3d_clientes = 0x7f080076;
        public static int ic3d_vencidas = 0x7f080083;
        public static int ic3d_acciones = 0x7f080072;
        public static int ic3d_capital = 0x7f080074;
        public static int ic3d_dinero = 0x7f080078;
        public static int ic3d_ganancia = 0x7f080079;
        public static int ic3d_pendientes = 0x7f08007f;
        public static int ic3d_usuarios = 0x7f080082;
        public static int ic3d_candado = 0x7f080073;
        public static int ic3d_grafico = 0x7f08007b;
        public static int ic3d_cartera = 0x7f080075;
        public static int ic3d_mapa = 0x7f08007c;
        public static int ic3d_recibo = 0x7f080080;
        public static int ic3d_gasto = 0x7f08007a;
        public static int ic3d_oficina = 0x7f08007e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class color {
        private color() {}
        public static int purple_200 = 0x7f060059;
        public static int purple_500 = 0x7f06005a;
        public static int purple_700 = 0x7f06005b;
        public static int teal_200 = 0x7f060068;
        public static int teal_700 = 0x7f060069;
        public static int black = 0x7f060022;
        public static int white = 0x7f06006e;
        public static int ic_launcher_background = 0x7f060042;
    }

    public static final class style {
        private style() {}
        public static int Theme_DalteDex = 0x7f10010e;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
        public static int network_security_config = 0x7f120003;
    }

    public static final class font {
        private font() {}
        public static int rubik = 0x7f090004;
        public static int nunito_sans_400 = 0x7f090000;
        public static int nunito_sans_500 = 0x7f090001;
        public static int nunito_sans_600 = 0x7f090002;
        public static int nunito_sans_700 = 0x7f090003;
    }

}
