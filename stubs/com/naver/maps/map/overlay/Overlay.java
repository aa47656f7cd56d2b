// Stand-in for the Naver Maps SDK's Overlay: what every overlay keeps, and its click.
package com.naver.maps.map.overlay;

import com.naver.maps.map.NaverMap;

public abstract class Overlay {
    public interface OnClickListener {
        boolean onClick(Overlay overlay);
    }

    private NaverMap map;
    private Object tag;
    private int zIndex;
    private boolean visible = true;
    private OnClickListener onClickListener;

    public void setMap(NaverMap map) {
        if (this.map != null) {
            this.map.overlays.remove(this);
        }
        this.map = map;
        if (map != null) {
            map.overlays.add(this);
        }
    }

    public NaverMap getMap() {
        return map;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Only stored: overlays here are not drawn, so it orders nothing.
     */
    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    /** A tap on the overlay: its listener handles it when the overlay is on a map. */
    public boolean performClick() {
        return map != null && onClickListener != null && onClickListener.onClick(this);
    }
}
