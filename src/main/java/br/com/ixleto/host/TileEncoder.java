/*
 * Splits the frame into 64x64 tiles, keeps a copy of the last frame and encodes only the tiles
 * whose pixels changed, as JPEG. Each JPEG tile is remembered until refine sends it again as
 * lossless PNG; a later change of that tile sends JPEG again and keeps it pending. reset forgets
 * the previous frame, so the next encode sends the whole screen.
 */
package br.com.ixleto.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Tiles alterados da tela, em JPEG, e depois o refinamento em PNG. */
public final class TileEncoder {

  /** Compressão de um retângulo de pixels ARGB. */
  public interface Codec {
    byte[] jpeg(int[] argb, int stride, int x, int y, int w, int h, int quality);
    byte[] png(int[] argb, int stride, int x, int y, int w, int h);
  }

  static final int TILE = 64;

  private final Codec codec;
  private int[] prev;
  private boolean[] pending;
  private int pendingCount;

  public TileEncoder(Codec codec) {
    this.codec = codec;
  }

  public void reset() {
    prev = null;
    pending = null;
    pendingCount = 0;
  }

  public List<Protocol.Tile> encode(int[] cur, int sw, int sh, int quality) {
    boolean full = prev == null || prev.length != sw * sh;
    if (full) {
      prev = new int[sw * sh];
      pending = new boolean[tilesAcross(sw) * tilesAcross(sh)];
      pendingCount = 0;
    }
    List<Protocol.Tile> out = new ArrayList<>();
    for (int ty = 0, i = 0; ty < sh; ty += TILE) {
      for (int tx = 0; tx < sw; tx += TILE, i++) {
        int w = Math.min(TILE, sw - tx);
        int h = Math.min(TILE, sh - ty);
        if (!full && !changed(cur, sw, tx, ty, w, h)) {
          continue;
        }
        for (int r = ty; r < ty + h; r++) {
          System.arraycopy(cur, r * sw + tx, prev, r * sw + tx, w);
        }
        out.add(new Protocol.Tile(tx, ty, w, h, Protocol.FORMAT_JPEG,
            codec.jpeg(cur, sw, tx, ty, w, h, quality)));
        if (!pending[i]) {
          pending[i] = true;
          pendingCount++;
        }
      }
    }
    return out;
  }

  public boolean hasPendingRefinement() {
    return pendingCount > 0;
  }

  public List<Protocol.Tile> refine(int[] cur, int sw, int sh) {
    List<Protocol.Tile> out = new ArrayList<>();
    if (pending == null || pending.length != tilesAcross(sw) * tilesAcross(sh)) {
      return out;
    }
    for (int ty = 0, i = 0; ty < sh; ty += TILE) {
      for (int tx = 0; tx < sw; tx += TILE, i++) {
        if (pending[i]) {
          int w = Math.min(TILE, sw - tx);
          int h = Math.min(TILE, sh - ty);
          out.add(new Protocol.Tile(tx, ty, w, h, Protocol.FORMAT_PNG,
              codec.png(cur, sw, tx, ty, w, h)));
        }
      }
    }
    Arrays.fill(pending, false);
    pendingCount = 0;
    return out;
  }

  private boolean changed(int[] cur, int sw, int tx, int ty, int w, int h) {
    for (int r = ty; r < ty + h; r++) {
      for (int o = r * sw + tx, end = o + w; o < end; o++) {
        if (cur[o] != prev[o]) {
          return true;
        }
      }
    }
    return false;
  }

  private static int tilesAcross(int n) {
    return (n + TILE - 1) / TILE;
  }
}
