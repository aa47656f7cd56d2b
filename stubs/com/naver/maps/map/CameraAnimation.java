// Stand-in for the Naver Maps SDK's CameraAnimation.
package com.naver.maps.map;

/**
 * Holds only Linear of the SDK's None, Linear, Easing and Fly.
 */
public enum CameraAnimation {
    Linear
}
