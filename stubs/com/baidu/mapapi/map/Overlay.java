// Stand-in for the Baidu map SDK (not available here): keeps what the app gives it, draws nothing.
package com.baidu.mapapi.map;

public class Overlay {
}
