/*
 * Android permission names for SIP configuration and use, kept as string constants.
 */
package com.torvilia.vybecall;

public final class Manifest {

    public static final class permission {
        public static final String CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";
        public static final String USE_SIP = "android.permission.USE_SIP";
    }
}
