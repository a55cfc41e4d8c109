package com.velvetor.sync;

public final class R {
    private R(){}
    public static final class drawable {
        private drawable(){}
        public static int nh_logo=0x7f040144;
        public static int nh_nav_dispositivo=0x7f040145;
        public static int nh_nav_fitness=0x7f040146;
        public static int nh_nav_perfil=0x7f040147;
        public static int nh_nav_salud=0x7f040148;
        public static int nh_nav_tension=0x7f040149;
        public static int nh_splash_official=0x7f04014a;
        public static int nh_symbol=0x7f04014b;
    }
    public static final class mipmap { private mipmap(){} public static int ic_launcher=0x7f080000; }
    public static final class style { private style(){} public static int VelveTorTheme=0x7f0a0000; }
}
