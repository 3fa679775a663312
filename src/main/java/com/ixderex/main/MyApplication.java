package com.ixderex.main;

import android.app.Application;

/**
 * Compile-time constants: other classes keep a copy of each value, so changing one means
 * recompiling them.
 */
public class MyApplication extends Application {
    // The store console issues these ids and the key pair; this build holds none of them, so orders
    // are sent unsigned and no answer passes the signature check.
    public static final String HWAPPID = "";
    public static final String HWCPID = "";
    public static final String HW_PRIV_KEY = "";
    public static final String HW_PUBL_KEY = "";
}
