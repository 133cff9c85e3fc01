/*
 * Loads a sprite sheet image and a text file of sprite rectangles, then draws one sprite at a time
 * by clipping the graphics to the sprite's area and drawing the whole sheet offset so the wanted
 * rectangle lands there. The definition file holds a sprite count, then seven integers per sprite.
 * BeginPaint saves the caller's clip, each Paint replaces it, and EndPaint restores it, so Paint
 * calls belong between the two.
 */
package lcg;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class C_sprite_engine {
    /**
     * One sprite's rectangle in the sheet (x, y, width sx, height sy) plus a hot spot cx, cy that
     * is subtracted from the draw position.
     */
    class C_spr_def {
        int x = 0;
        int y = 0;
        int sx = 0;
        int sy = 0;
        int cx = 0;
        int cy = 0;
    };

    C_spr_def []spr_defs;
    Image spr_img;

    // reads an integer from stream, skipping other characters and ';' line comments
    private int ReadInt(InputStream is) throws IOException {
        int v, sign = 1, read_something = 0;

        v = 0;
    
        // Digits accumulate and the first non-digit after them ends the number, so "-12," gives
        // -12; end of stream after digits returns the number, but before any digit it throws.
        while(true) {
            int c = is.read();
            if(c>='0' && c<='9') {
                v = v*10+(c-'0');
                read_something = 1;
            } else if (read_something!=0) {
                // a ';' right after the number starts a comment too
                if(c==';')
                    while(c!='\n' && c!=-1) c = is.read();
                break;
            } else
                switch(c) {
                    case -1: throw new IOException();
                    case '-': sign = -1; break;
                    case ';': while(true) {
                          c = is.read();
                          if( c=='\n') break;
                          if(c==-1) throw new IOException();
                      }
                      break;
                 }
        }
        return sign*v;
    }

    public C_sprite_engine(String img_filename, String def_filename) throws IOException {
        int cx;
        int sprcnt;
        int x, y;
        int sx = 0, sy = 0;
        C_spr_def def;

        InputStream is = getClass().getResourceAsStream(def_filename);
        if (is==null) throw new IOException("Cannot open file" + def_filename);

        try {
            // An unreadable count gives zero sprites, so every later index fails the range check.
            sprcnt = ReadInt(is);
        } catch (Exception e) { sprcnt = 0; }
        spr_img = Image.createImage(img_filename);
        spr_defs = new C_spr_def[sprcnt];

        try {
            // Only the IOException from ReadInt at end of stream leaves this loop; it closes the
            // stream, and a partial final group is dropped.
            for(;;) {
                // sprite number, x, y, sx, sy, cx, cy
                int spr = ReadInt(is);
                x = ReadInt(is);
                y = ReadInt(is);
                sx = ReadInt(is);
                sy = ReadInt(is);
                cx = ReadInt(is);
                int cy = ReadInt(is);
                // All seven values are read before the check; slots never defined stay null.
                if(spr<0 || spr>=sprcnt) throw new ArrayIndexOutOfBoundsException("Sprite index " + spr + " not in range 0..." + sprcnt);
                def = new C_spr_def();
                spr_defs[spr] = def;
                def.x = x;
                def.y = y;
                def.sx = sx;
                def.sy = sy;
                def.cx = cx;
                def.cy = cy;
            }
        } catch (IOException e) { is.close(); return; }
    }

/**
 * Clip saved by BeginPaint; EndPaint before any BeginPaint sets a zero-sized clip.
 */
private int save_clip_x, save_clip_y, save_clip_sx, save_clip_sy;

public void Paint(Graphics g, int spr, int x, int y) {
        if(spr <0 || spr>=spr_defs.length) throw new ArrayIndexOutOfBoundsException();

        int left, top, img_x, img_y, right, bottom;
        C_spr_def def = spr_defs[spr];
        left = x;
        top = y;
        img_x = def.x;
        img_y = def.y;
        right = def.sx;
        bottom = def.sy;
        // With x=32, y=0, sx=sy=16, cx=cy=8 drawn at (100,50): clip is 16x16 at (92,42) and the
        // sheet goes at (60,42), putting sheet pixel (32,0) at (92,42).
        left -= def.cx;
        top -= def.cy;
        right += left;
        bottom += top;
        int new_sx = right-left;
        int new_sy = bottom-top;
        // A sprite with no area draws nothing and leaves the clip untouched.
        if(new_sx<=0 || new_sy<=0) return;
        g.setClip(left, top, new_sx, new_sy);      
        g.drawImage(spr_img, left-img_x, top-img_y, Graphics.TOP|Graphics.LEFT);
    }

    public void BeginPaint(Graphics g) {
        save_clip_x = g.getClipX();
        save_clip_y = g.getClipY();
        save_clip_sx = g.getClipWidth();
        save_clip_sy = g.getClipHeight();
    }

    public void EndPaint(Graphics g) {
        g.setClip(save_clip_x, save_clip_y, save_clip_sx, save_clip_sy);
    }

    /**
     * The index is not range-checked here.
     */
    public int GetSpriteWidth(int spr) {
        return spr_defs[spr].sx;
    }
    
    public int GetSpriteHeight(int spr) {
        return spr_defs[spr].sy;
    }
}
