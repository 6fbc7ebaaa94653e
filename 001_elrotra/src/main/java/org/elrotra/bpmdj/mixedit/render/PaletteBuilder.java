/*
 * Builds per-hue colour lookup tables for the renderer. Fluent setters choose the level ramp, the
 * hue spread and optional tints. createColors then fills one Column per hue: 64 rows, each a
 * slightly shifted hue, of 128 ARGB pixels from dark to bright. Pixels are computed in fixed point
 * with one loop per hue sector. With tints set, each pixel is afterwards blended from the tint on
 * the left toward the computed colour on the right.
 */
package org.elrotra.bpmdj.mixedit.render;

public class PaletteBuilder extends Theme {
	final float[] hues;
	float startLevel=1f;
	float endLevel = 0f;
	float spread = .15f;
	/**
	 * Null means no tinting. setTints copies exactly hues.length entries, so its argument must be
	 * at least that long.
	 */
	int[] tints = null;
	
	PaletteBuilder(float[] hues) {
		this.hues = hues;
	}
	
	public PaletteBuilder setFull(){
		startLevel = 1f;
		endLevel = 1f;
		return this;
	}
	
	public PaletteBuilder setFadeOut(){
		startLevel = 1f;
		endLevel = 0f;
		return this;
	}
	
	public PaletteBuilder setFadeIn(){
		startLevel = 0f;
		endLevel = 1f;
		return this;
	}
	
	public PaletteBuilder setDim(){
		startLevel = 0.35f;
		endLevel = 0.15f;
		return this;
	}
	
	public PaletteBuilder setBright(){
		startLevel = 1f;
		endLevel = 0.33f;
		return this;
	}
	
	public PaletteBuilder setBlack(){
		startLevel = 0f;
		endLevel = 0f;
		return this;
	}
	
	public PaletteBuilder narrow(){
		spread = .075f;
		return this;
	}
	
	public PaletteBuilder setTints(int[] tints){
		this.tints = new int[hues.length];
		System.arraycopy(tints, 0, this.tints, 0, hues.length);
		return this;
	}
	
	/**
	 * Builds one column of 64 x 128 gradient pixels per hue.
	 */
	@Override
	Column[] createColors(float brightness) {
		final float difference = endLevel-startLevel;
		Column[] columns = new Column[hues.length];
		HsvColour hsv = new HsvColour();
		for (int h = 0 ; h < columns.length ; h++){
			// Adding 1 does not change the colour, because only the fractional part of the hue is
			// used below.
			float hue = 1f+hues[h];
			Column column = new Column();
			columns[h] = column;
			// The column's representative colour is the unshifted hue at half saturation and full
			// value, packed as 0xRRGGBB without alpha.
			hsv.setHsv(hue, 0.5f, 1f);
			column.colour = (hsv.red<<16) | (hsv.green<<8) | hsv.blue;
			for (int y = 0 ; y < 64 ; y++){
				// Rows sweep the hue around its centre. With spread .15, row 0 is hue-0.075 and
				// row 63 is about hue+0.073; narrow halves both.
				float shifted_hue = hue + ((y/64f)-.5f)*spread;
				int frac_brightness = (int)(brightness * 255f);
				// These weights blend a linear and a quadratic brightness curve. At brightness 0.5
				// and pos 64: bright_rel=128, frac_gay=32767, frac_brightness=127, so bright =
				// 128*(32767+16256)>>16 = 95.
				int frac_gay = (int)((1f-brightness)*65535f);
				// fixed-point integer rendering; each of the six hue sectors has its own loop
				int[] array = column.lookup[y];
				// sector lies in 0..6: its integer part picks the case and its remainder becomes
				// fraction 0..255. For example, shifted hue 1.25 gives sector 1.5, so case 1 with
				// fraction 128.
				float sector = (shifted_hue-(float)Math.floor(shifted_hue)) * 6f;
				int fraction = (int)((sector-(float)Math.floor(sector))*256f);
				int mod_hue = (int)sector;
				// level = (startlevel+diff*bright)>>8 acts as saturation and moves from start
				// level toward end level as bright rises. Under setFadeOut it is 255 at bright 0
				// and 1 at bright 255.
				final int startlevel = (int)(65535f*startLevel);	
				final int diff = (int)(255*difference);				
				// Each case sets one channel to bright, one to the minimum bright*(256-level)>>8,
				// and ramps the third with fraction, as in HSV to RGB. The cases differ only in
				// which channel takes each role and in the shifts that place it.
				switch (mod_hue){
				case 0: for (int pos = 0 ; pos < 128 ;pos++){
					// bright_rel is pos*2, so 0..254 across the 128 pixels.
					int bright_rel = (pos<<8)/128;
					int bright = ((bright_rel) * (frac_gay + frac_brightness*bright_rel))>>16; if (bright > 255) {bright=255;}		
					final int level = (startlevel + diff*bright)>>8;
					int dr = bright<<16;
					int dg = (bright * (65536-(level*(256-fraction))))>>8 & 0xff00;
					int db = (bright * (256-level))>>8;
					array[pos] = 0xff000000 | dr | dg | db;
				}; break;
				case 1: for (int pos = 0 ; pos < 128 ;pos++){
					int bright_rel = (pos<<8)/128;
					int bright = ((bright_rel) * (frac_gay + frac_brightness*bright_rel))>>16; if (bright > 255) {bright=255;}
					final int level = (startlevel + diff*bright)>>8;
					int dr = bright * (65536-(level*fraction)) & 0xff0000;
					int dg = bright<<8;
					int db = (bright * (256-level))>>8;
					array[pos] = 0xff000000 | dr | dg | db;
				}; break;
				case 2: for (int pos = 0 ; pos < 128 ;pos++){
					int bright_rel = (pos<<8)/128;
					int bright = ((bright_rel) * (frac_gay + frac_brightness*bright_rel))>>16; if (bright > 255) {bright=255;}
					final int level = (startlevel + diff*bright)>>8;
					int dr = (bright * (256-level) & 0xff00)<<8;
					int dg = bright<<8;
					int db = (bright * (65536-(level*(256-fraction))))>>16;
					array[pos] = 0xff000000 | dr | dg | db;
				}; break;
				case 3: for (int pos = 0 ; pos < 128 ;pos++){
					int bright_rel = (pos<<8)/128;
					int bright = ((bright_rel) * (frac_gay + frac_brightness*bright_rel))>>16; if (bright > 255) {bright=255;}
					final int level = (startlevel + diff*bright)>>8;
					int dr = (bright * (256-level) & 0xff00)<<8;
					int dg = (bright * (65536-(level*fraction)))>>8 & 0xff00;
					int db = bright;
					array[pos] = 0xff000000 | dr | dg | db;
				}; break;
				case 4: for (int pos = 0 ; pos < 128 ;pos++){
					int bright_rel = (pos<<8)/128;
					int bright = ((bright_rel) * (frac_gay + frac_brightness*bright_rel))>>16; if (bright > 255) {bright=255;}
					final int level = (startlevel + diff*bright)>>8;
					int dr = (bright * (65536-(level*(256-fraction))))>>16<<16;
					int dg = bright * (256-level) & 0xff00;
					int db = bright;
					array[pos] = 0xff000000 | dr | dg | db;
				}; break;
				case 5: for (int pos = 0 ; pos < 128 ;pos++){
					int bright_rel = (pos<<8)/128;
					int bright = ((bright_rel) * (frac_gay + frac_brightness*bright_rel))>>16; if (bright > 255) {bright=255;}
					final int level = (startlevel + diff*bright)>>8;
					int dr = bright<<16;
					int dg = bright * (256-level) & 0xff00;
					int db = (bright * (65536-(level*fraction)))>>16;
					array[pos] = 0xff000000 | dr | dg | db;
				}; break;
				}
			}
			// At x=0 a pixel is pure tint; at x=64 it is half tint and half colour. Because the
			// two weights sum to 128/128, each channel stays within 255.
			if (tints != null){
				int tint = tints[h];
				int tintr = (tint>>16)&0xFF;
				int tintg = (tint>>8)&0xFF;
				int tintb = tint&0xFF;
				for (int x = 0 ; x < 128 ;x++){
					int dimr = (tintr*(128-x))/128;
					int dimg = (tintg*(128-x))/128;
					int dimb = (tintb*(128-x))/128;
					for (int y = 0 ; y < 64 ; y++){
						int col = column.lookup[y][x];
						int r = ((col >> 16) &0xFF)*x/128;
						int g = ((col >> 8) &0xFF)*x/128;
						int b = (col &0xFF)*x/128;
						column.lookup[y][x] = 0xff000000 | (r+dimr)<<16 | (g+dimg)<<8 | (b+dimb);
					}
				}
			}
		}
		return columns;
	}
}
