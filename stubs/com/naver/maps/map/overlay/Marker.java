// Stand-in for the Naver Maps SDK's Marker: it keeps what the app sets on it.
package com.naver.maps.map.overlay;

import android.graphics.PointF;

import com.naver.maps.geometry.LatLng;

/**
 * Only stores what is set: the map here draws no markers and hides nothing on collision, unlike
 * the SDK.
 */
public class Marker extends Overlay {
    private LatLng position;
    private OverlayImage icon;
    private String captionText = "";
    private float captionTextSize;
    private int captionOffset;
    private Align[] captionAligns = {Align.Bottom};
    private PointF anchor = new PointF(0.5f, 1f);
    private boolean forceShowIcon;
    private boolean forceShowCaption;
    private boolean hideCollidedSymbols;
    private boolean hideCollidedCaptions;
    private boolean hideCollidedMarkers;

    public void setPosition(LatLng position) { this.position = position; }
    public LatLng getPosition() { return position; }
    public void setIcon(OverlayImage icon) { this.icon = icon; }
    public OverlayImage getIcon() { return icon; }
    public void setCaptionText(String captionText) { this.captionText = captionText; }
    public String getCaptionText() { return captionText; }
    public void setCaptionTextSize(float size) { this.captionTextSize = size; }
    public void setCaptionOffset(int offset) { this.captionOffset = offset; }
    public void setCaptionAligns(Align... aligns) { this.captionAligns = aligns; }
    public void setAnchor(PointF anchor) { this.anchor = anchor; }
    public void setForceShowIcon(boolean force) { this.forceShowIcon = force; }
    public void setForceShowCaption(boolean force) { this.forceShowCaption = force; }
    public void setHideCollidedSymbols(boolean hide) { this.hideCollidedSymbols = hide; }
    public void setHideCollidedCaptions(boolean hide) { this.hideCollidedCaptions = hide; }
    public void setHideCollidedMarkers(boolean hide) { this.hideCollidedMarkers = hide; }
}
