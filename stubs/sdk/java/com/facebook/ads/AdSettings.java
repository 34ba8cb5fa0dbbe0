// Stand-in for the Audience Network SDK (an ad service): the data-processing options in force,
// which the bidder tokens carry.
package com.facebook.ads;

public class AdSettings {
    private static String[] sDataProcessingOptions = new String[0];
    private static int sCountry;
    private static int sState;

    public static synchronized void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static synchronized void setDataProcessingOptions(String[] options, int country, int state) {
        sDataProcessingOptions = options != null ? options.clone() : new String[0];
        sCountry = country;
        sState = state;
    }

    static synchronized String describeDataProcessingOptions() {
        return "dpo=" + String.join(",", sDataProcessingOptions) + ";country=" + sCountry + ";state=" + sState;
    }
}
