// Stand-in for Appodeal's Log (com.appodeal.ads.utils): only the log level this app sets.
package com.appodeal.ads.utils;

public class Log {

    public enum LogLevel {verbose}
}
