// Stand-in for the Baidu map SDK (not available here): keeps what the app gives it, draws nothing.
package com.baidu.mapapi.overlayutil;

public class PoiOverlay {
}
