// Stand-in for the Naver Maps SDK's tileset description, used by TilesetSource's native methods.
package com.naver.maps.map.style.sources;

public class Tileset {
}
