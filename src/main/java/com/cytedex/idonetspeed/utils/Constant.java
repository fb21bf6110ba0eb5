package com.cytedex.idonetspeed.utils;

public class Constant {
    /**
     * Highest per-second download speed of the current run, in KB/s.
     */
    public static long NET_DOWNLOAD_BIG_VALUE;
    /**
     * Scheme, host and port of the download files; the system property idonetspeed.files sets it.
     */
    public static final String FILE_HOST = System.getProperty("idonetspeed.files", "https://oss.netspeed-files.example");
}
