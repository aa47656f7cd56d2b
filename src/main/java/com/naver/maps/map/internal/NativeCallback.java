/*
 * Callback whose single method receives one result object when an operation finishes.
 */
package com.naver.maps.map.internal;

import j6.a_2;

@a_2
public interface NativeCallback {
    void onFinished(Object arg);
}
