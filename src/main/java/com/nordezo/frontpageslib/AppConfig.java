/*
 * Holds the settings for each app edition as parallel static arrays, all four entries long, where
 * the same index always refers to the same edition. The selected index picks one entry from every
 * array, so adding an edition means appending one entry to every array in the same slot. Several
 * arrays hold empty strings at indices 1 and 3, while the colour, flavour, product and analytics
 * arrays fill all four slots.
 */
package com.nordezo.frontpageslib;

public class AppConfig {

    /**
     * Index shared by every array below; the default 0 selects each array's first entry, and only
     * 0 to 3 are valid because every array has exactly four entries.
     */
    static int selectedEdition = 0;


    /**
     * Each base URL ends in an empty date= query parameter, so a date value has to be appended to
     * build a request.
     */
    static String[] listXmlUrls = {
            "https://www.daily-one.example/api/?action=listxml&date=",
            "http://www.daily-two.example/api/?action=listxml&date=",
            "https://www.daily-three.example/api/?action=listxml&date=",
            "http://www.daily-four.example/api/?action=listxml&date=",
    };
    static String[] privacyUrls = {
            "https://www.daily-one.example/privacy_gr.php",
            "",
            "https://www.daily-three.example/privacy.php",
            "",
    };
    static String[] appJsonUrls = {
            "https://www.daily-one.example/app.json",
            "",
            "https://www.daily-three.example/app.json",
            "",
    };
    static String[] flavorIds = {
            "client_one",
            "client_two",
            "client_three",
            "client_four"
    };
    static String[] apiTokens = {
            "YOUR_API_TOKEN_1",
            "YOUR_API_TOKEN_2",
            "YOUR_API_TOKEN_2",
            "YOUR_API_TOKEN_2",
    };
    static String[] removeAdsProductIds = {
            "com.nordezo.frontpages.removeads",
            "com.nordezo.giornali24.removeads",
            "com.nordezo.lasportadas.removeads",
            "com.nordezo.sportsnewspapers.removeads",
    };
    static String[] adMobPublisherIds = {
            "YOUR_ADMOB_PUBLISHER_ID",
            "",
            "YOUR_ADMOB_PUBLISHER_ID",
            "",
    };
    static String[] adMobAppIds = {
            "YOUR_ADMOB_APP_ID_1",
            "",
            "YOUR_ADMOB_APP_ID_2",
            "",
    };
    static String[] bannerAdUnitIds = {
            "YOUR_BANNER_AD_UNIT_ID_1",
            "",
            "YOUR_BANNER_AD_UNIT_ID_2",
            "",
    };
    static String[] interstitialAdUnitIds = {
            "YOUR_INTERSTITIAL_AD_UNIT_ID_1",
            "",
            "YOUR_INTERSTITIAL_AD_UNIT_ID_2",
            "",
    };
    static String[] analyticsIds = {
            "YOUR_ANALYTICS_ID_1",
            "YOUR_ANALYTICS_ID_2",
            "YOUR_ANALYTICS_ID_3",
            "YOUR_ANALYTICS_ID_4",
    };

    /**
     * Colours in #RRGGBB form; the entry at an edition's index here sits beside the entry at that
     * same index in darkColors.
     */
    static String[] primaryColors = {
            "#2ECC71",
            "#1ABC9C",
            "#2980B9",
            "#E74C3C",
    };
    static String[] darkColors = {
            "#27AE60",
            "#16A085",
            "#3498DB",
            "#C0392B",
    };
    static String[] siteNames = {
            "daily-one.example",
            "daily-two.example",
            "Daily-Three.example",
            "Daily-Four.example",
    };
}
