package com.dradezo.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dradezo.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "0.6.0";
    public static final boolean DEVELOPMENT_PRO = false;
    public static final boolean PLAY_DISTRIBUTION = false;
    public static final String PLAY_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3hVCQEfk1N7oa/c7eKoYwtP2O8WhL7zPJnJETmo1K+fbECmy8ztHHRCTHLkNq2nIyFwAfKD+/ma6Xjf0IeLAYTk2K4nsIH93j9JiQP6y/knTf5bbwG/ud6DpvwD4BBq1XMH386uQjCpIYFPBQ36SD3HihkURbPMDxchKwc2MI5sAUYhONgvMnQXL/rqaQsca2Zmm6vG0wMR+7JPM4lobF19vAbUBZI9j7/obRxWjNcXWjFi8ocXujeVQmtgwMkE4jJ2DRqfPrFEiKCbM5Vd2YcF81BXXp3XiON5TdfYmoxI2xh81AN9ZgBsUDGMAT96FimUPD4ZnVdTWA5LK3HanKQIDAQAB";
}
