package com.velneza.sdk;

public final class R {
    public static final class attr {
        public static final int assetType = 2130772153;
        public static final int debug = 2130772152;
        public static final int rewarded = 2130772265;
    }
    public static final class color {
        public static final int AliceBlue = 2131492865;
        public static final int AntiqueWhite = 2131492866;
        public static final int Aqua = 2131492867;
        public static final int Aquamarine = 2131492868;
        public static final int Azure = 2131492869;
        public static final int Beige = 2131492870;
        public static final int Bisque = 2131492871;
        public static final int Black = 2131492872;
        public static final int BlanchedAlmond = 2131492873;
        public static final int Blue = 2131492874;
        public static final int BlueViolet = 2131492875;
        public static final int Brown = 2131492876;
        public static final int BurlyWood = 2131492877;
        public static final int CadetBlue = 2131492878;
        public static final int Chartreuse = 2131492879;
        public static final int Chocolate = 2131492880;
        public static final int Coral = 2131492881;
        public static final int CornflowerBlue = 2131492882;
        public static final int Cornsilk = 2131492883;
        public static final int Crimson = 2131492884;
        public static final int Cyan = 2131492885;
        public static final int DarkBlue = 2131492886;
        public static final int DarkCyan = 2131492887;
        public static final int DarkGoldenrod = 2131492888;
        public static final int DarkGray = 2131492889;
        public static final int DarkGreen = 2131492890;
        public static final int DarkKhaki = 2131492891;
        public static final int DarkMagenta = 2131492892;
        public static final int DarkOliveGreen = 2131492893;
        public static final int DarkOrange = 2131492894;
        public static final int DarkOrchid = 2131492895;
        public static final int DarkRed = 2131492896;
        public static final int DarkSalmon = 2131492897;
        public static final int DarkSeaGreen = 2131492898;
        public static final int DarkSlateBlue = 2131492899;
        public static final int DarkSlateGray = 2131492900;
        public static final int DarkTurquoise = 2131492901;
        public static final int DarkViolet = 2131492902;
        public static final int DeepPink = 2131492903;
        public static final int DeepSkyBlue = 2131492904;
        public static final int DimGray = 2131492905;
        public static final int DodgerBlue = 2131492906;
        public static final int FireBrick = 2131492907;
        public static final int FloralWhite = 2131492908;
        public static final int ForestGreen = 2131492909;
        public static final int Fuchsia = 2131492910;
        public static final int Gainsboro = 2131492911;
        public static final int GhostWhite = 2131492912;
        public static final int Gold = 2131492913;
        public static final int Goldenrod = 2131492914;
        public static final int Gray = 2131492915;
        public static final int Green = 2131492916;
        public static final int GreenYellow = 2131492917;
        public static final int Honeydew = 2131492918;
        public static final int HotPink = 2131492919;
        public static final int IndianRed = 2131492920;
        public static final int Indigo = 2131492921;
        public static final int Ivory = 2131492922;
        public static final int Khaki = 2131492923;
        public static final int Lavender = 2131492924;
        public static final int LavenderBlush = 2131492925;
        public static final int LawnGreen = 2131492926;
        public static final int LemonChiffon = 2131492927;
        public static final int LightBlue = 2131492928;
        public static final int LightCoral = 2131492929;
        public static final int LightCyan = 2131492930;
        public static final int LightGoldenrodYellow = 2131492931;
        public static final int LightGreen = 2131492932;
        public static final int LightGrey = 2131492933;
        public static final int LightPink = 2131492934;
        public static final int LightSalmon = 2131492935;
        public static final int LightSeaGreen = 2131492936;
        public static final int LightSkyBlue = 2131492937;
        public static final int LightSlateGray = 2131492938;
        public static final int LightSteelBlue = 2131492939;
        public static final int LightYellow = 2131492940;
        public static final int Lime = 2131492941;
        public static final int LimeGreen = 2131492942;
        public static final int Linen = 2131492943;
        public static final int Magenta = 2131492944;
        public static final int Maroon = 2131492945;
        public static final int MediumAquamarine = 2131492946;
        public static final int MediumBlue = 2131492947;
        public static final int MediumOrchid = 2131492948;
        public static final int MediumPurple = 2131492949;
        public static final int MediumSeaGreen = 2131492950;
        public static final int MediumSlateBlue = 2131492951;
        public static final int MediumSpringGreen = 2131492952;
        public static final int MediumTurquoise = 2131492953;
        public static final int MediumVioletRed = 2131492954;
        public static final int MidnightBlue = 2131492955;
        public static final int MintCream = 2131492956;
        public static final int MistyRose = 2131492957;
        public static final int Moccasin = 2131492958;
        public static final int NavajoWhite = 2131492959;
        public static final int Navy = 2131492960;
        public static final int OldLace = 2131492961;
        public static final int Olive = 2131492962;
        public static final int OliveDrab = 2131492963;
        public static final int Orange = 2131492964;
        public static final int OrangeRed = 2131492965;
        public static final int Orchid = 2131492966;
        public static final int PaleGoldenrod = 2131492967;
        public static final int PaleGreen = 2131492968;
        public static final int PaleTurquoise = 2131492969;
        public static final int PaleVioletRed = 2131492970;
        public static final int PapayaWhip = 2131492971;
        public static final int PeachPuff = 2131492972;
        public static final int Peru = 2131492973;
        public static final int Pink = 2131492974;
        public static final int Plum = 2131492975;
        public static final int PowderBlue = 2131492976;
        public static final int Purple = 2131492977;
        public static final int Red = 2131492978;
        public static final int RibbonNative = 2131492979;
        public static final int RibbonRewarded = 2131492980;
        public static final int RibbonVideo = 2131492981;
        public static final int RosyBrown = 2131492982;
        public static final int RoyalBlue = 2131492983;
        public static final int SaddleBrown = 2131492984;
        public static final int Salmon = 2131492985;
        public static final int SandyBrown = 2131492986;
        public static final int SeaGreen = 2131492987;
        public static final int Seashell = 2131492988;
        public static final int Sienna = 2131492989;
        public static final int Silver = 2131492990;
        public static final int SkyBlue = 2131492991;
        public static final int SlateBlue = 2131492992;
        public static final int SlateGray = 2131492993;
        public static final int Snow = 2131492994;
        public static final int SpringGreen = 2131492995;
        public static final int SteelBlue = 2131492996;
        public static final int Tan = 2131492997;
        public static final int Teal = 2131492998;
        public static final int Thistle = 2131492999;
        public static final int Tomato = 2131493000;
        public static final int Transparent = 2131493001;
        public static final int Turquoise = 2131493002;
        public static final int Violet = 2131493003;
        public static final int Wheat = 2131493004;
        public static final int White = 2131493005;
        public static final int WhiteSmoke = 2131493006;
        public static final int Yellow = 2131493007;
        public static final int YellowGreen = 2131493008;
    }
    public static final class drawable {
        public static final int ic_action_av_replay = 2130837697;
        public static final int ic_action_device_screen_rotation = 2130837698;
        public static final int ic_action_navigation_menu = 2130837699;
        public static final int ic_button_close = 2130837702;
    }
    public static final class id {
        public static final int inline = 2131623983;
        public static final int sticky = 2131623984;
    }
    public static final class string {
        public static final int app_name = 2131165339;
        public static final int prefs_rewarded_key = 2131165430;
    }
    public static final class style {
        public static final int InterstitialDialogTheme = 2131296486;
    }
    public static final class styleable {
        public static final int[] BannerView = {2130772152, 2130772153};
        public static final int BannerView_assetType = 1;
        public static final int BannerView_debug = 0;
        public static final int[] InterstitialView = {2130772265};
        public static final int InterstitialView_rewarded = 0;
    }
}
