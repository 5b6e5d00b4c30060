/*
 * Holds the string name of the Baidu location service permission.
 */
package com.baidu.lbs.happypingpang;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
