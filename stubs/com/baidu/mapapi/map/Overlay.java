// Stand-in for the Baidu Map SDK's Overlay: the common type of the map's layers.
package com.baidu.mapapi.map;

public class Overlay {
}
