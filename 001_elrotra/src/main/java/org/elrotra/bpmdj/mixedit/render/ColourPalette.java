/*
 * Builds twelve palette columns with hues spaced a twelfth apart, each holding a packed RGB colour
 * at half saturation and one brightness ramp.
 */
package org.elrotra.bpmdj.mixedit.render;

public class ColourPalette extends Theme {

    ColourPalette() {
    }

    @Override
    Column[] createColors(float contrast) {
        Column[] columns = new Column[12];
        HsvColour tmp = new HsvColour();
        for (int col = 0; col < columns.length; col++) {
            float h = 1 + col / 12f;
            float s = 0.5f;
            float v = 1f;
            Column column = new Column();
            columns[col] = column;
            tmp.setHsv(h, s, v);
            column.colour = (tmp.red << 16) | (tmp.green << 8) | tmp.blue;
            // All 64 rows of the lookup point at this one array, so the palette does not vary with
            // the row index.
            int[] ramp = column.lookup[0];
            for (int r = 1; r < 64; r++) {
                column.lookup[r] = ramp;
            }
            int m = (int) (contrast * 255f);
            int n = (int) ((1f - contrast) * 65535f);
            for (int x = 0; x < 64 * 2; x++) {
                int i = x << 8;
                i /= 64 * 2;
                // i runs from 0 to 254 in steps of 2, and y = i*(n + m*i)/65536 bends the grey
                // curve by contrast. With contrast 0.5, m is 127 and n is 32767, so x = 64 gives i
                // = 128 and y = 95.
                int y = (i * (n + (m * i))) >> 16;
                if (y > 255)
                    y = 255;
                ramp[x] = 0xff << 24 | y << 16 | y << 8 | y;
            }
            tmp.setHsv(h, 1, 1);
            int tR = tmp.red;
            int tG = tmp.green;
            int tB = tmp.blue;
            final int len = 128 - 64 * 3;
            for (int x = 64 * 3; x < 128; x++) {
                int folded = x - (64 * 3);
                int offset = len - folded;
                int r = tR * folded / len;
                int g = tG * folded / len;
                int b = tB * folded / len;
                int c = ramp[x];
                c = 0xff000000 |
                    (r + (((c >> 16) & 0xff) * offset / len)) << 16 |
                    (g + (((c >> 8) & 0xff) * offset / len)) << 8 |
                    (b + ((c & 0xff) * offset / len));
                ramp[x] = c;
            }
        }
        return columns;
    }
}
