// Stand-in for the Naver Maps SDK's Align.
package com.naver.maps.map.overlay;

/**
 * Holds only three of the SDK's alignments.
 */
public enum Align {
    Bottom,
    Left,
    Right
}
