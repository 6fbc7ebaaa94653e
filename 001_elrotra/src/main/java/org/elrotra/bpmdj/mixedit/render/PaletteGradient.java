/*
 * Builds one palette column per center hue, giving each of its 64 rows a 128-entry brightness ramp
 * whose hue shifts with the row by the column's spread. createColors folds each row hue into one
 * of six sextants of the hue circle. It then composes red, green and blue from a contrast-shaped
 * brightness curve and the row's position within the sextant.
 */
package org.elrotra.bpmdj.mixedit.render;

public class PaletteGradient extends Theme {

    boolean reversed = false;
    /**
     * hues and spreads are parallel, one entry per column; the hue array is kept by reference.
     */
    float[] hues;
    float[] spreads;

    PaletteGradient(float[] centerHues) {
        this(centerHues, 0f);
    }

    PaletteGradient(float[] centerHues, float spread) {
        // Every column gets the same spread; the one-argument form passes 0, so all rows of a
        // column share its center hue.
        this.hues = centerHues;
        this.spreads = new float[centerHues.length];
        for (int x = 0; x < spreads.length; x++) {
            spreads[x] = spread;
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    PaletteGradient setReversed() {
        this.reversed = true;
        return this;
    }

    @Override
    Column[] createColors(float contrast) {
        float f = 1f;
        float hueN = 1f;

        // With f and hueN both 1, hueDelta is 0, so f2 below is 0 and c2 is always 65535 >> 8 =
        // 255.
        final float hueDelta = hueN - f;

        Column[] columns = new Column[hues.length];
        HsvColour tmp = new HsvColour();
        for (int col = 0; col < columns.length; col++) {
            float centerHue = 1 + hues[col];
            Column column = new Column();
            columns[col] = column;
            tmp.setHsv(centerHue, 0.5f, 1f);
            column.colour = (tmp.red << 16) | (tmp.green << 8) | tmp.blue;
            float spread = spreads[col];
            for (int row = 0; row < 64; row++) {
                // Rows spread evenly around the center: row 0 sits at center minus spread/2 and
                // row 32 at the center itself.
                float h = centerHue + (((float) row / 64f) - 0.5f) * spread;
                int[] ramp = column.lookup[row];
                int power = (int) (contrast * 255f);
                int discontrast = (int) ((1f - contrast) * 65535f);
                // h becomes 6 times the fractional hue, so its integer part picks a sextant 0 to 5
                // and the remainder, scaled to 0..255, tells how far through it the row lies.
                // Example: center hue 0.25 with no spread gives h = 1.5, subhue 1 and special 128.
                h = 6 * (h - (float) Math.floor(h));
                float subH = h - (float) Math.floor(h);
                int special = (int) (subH * 256);
                int subhue = (int) h;
                int f1 = (int) (f * 65535f);
                int f2 = (int) (hueDelta * 255f);
                // With c2 at 255 the (256 - c2) terms give c1/256, which truncates to 0, and the
                // terms with special move one channel between 0 and about c1. Case 0 raises green
                // with red full, case 1 lowers red, case 2 raises blue with green full, case 3
                // lowers green, case 4 raises red with blue full, and case 5 lowers blue.
                switch (subhue) {
                    case 0:
                        for (int x = 0; x < 64 * 2; x++) {
                            int i = x << 8;
                            i /= 64 * 2;
                            // c1 follows the same contrast curve as ColourPalette's grey ramp: i
                            // runs 0 to 254 and c1 = i*(discontrast + power*i)/65536, clamped to
                            // 255.
                            int c1 = (i * (discontrast + (power * i))) >> 16;
                            if (c1 > 255)
                                c1 = 255;
                            int c2 = (f1 + (f2 * c1)) >> 8;
                            // Example with c1 = 200: special 0 gives 200*256 >> 8 = 200, which the
                            // mask turns into green 0; special 255 gives 200*65281 >> 8 = 51000,
                            // masked to 0xC700, which is green 199.
                            ramp[x] = 0xff << 24 |
                                      (c1 << 16) |
                                      (c1 * (65536 - (c2 * (256 - special))) >> 8 & 0xff00) |
                                      (c1 * (256 - c2) >> 8);
                        }
                        break;
                    case 1:
                        for (int x = 0; x < 64 * 2; x++) {
                            int i = x << 8;
                            i /= 64 * 2;
                            int c1 = (i * (discontrast + (power * i))) >> 16;
                            if (c1 > 255)
                                c1 = 255;
                            int c2 = (f1 + (f2 * c1)) >> 8;
                            ramp[x] = 0xff << 24 |
                                      (c1 * (65536 - (c2 * (special)))
                                       & 0xff0000) |
                                      (c1 << 8) |
                                      (c1 * (256 - c2)) >> 8;
                        }
                        break;
                    case 2:
                        for (int x = 0; x < 64 * 2; x++) {
                            int i = x << 8;
                            i /= 64 * 2;
                            int c1 = (i * (discontrast + (power * i))) >> 16;
                            if (c1 > 255)
                                c1 = 255;
                            int c2 = (f1 + (f2 * c1)) >> 8;
                            ramp[x] = 0xff << 24 |
                                      ((c1 * (256 - c2) & 0xff00) << 8) |
                                      (c1 << 8) |
                                      (c1 * (65536 - (c2 * (256 - special)))
                                       >> 16);
                        }
                        break;
                    case 3:
                        for (int x = 0; x < 64 * 2; x++) {
                            int i = x << 8;
                            i /= 64 * 2;
                            int c1 = (i * (discontrast + (power * i))) >> 16;
                            if (c1 > 255)
                                c1 = 255;
                            int c2 = (f1 + (f2 * c1)) >> 8;
                            ramp[x] = 0xff << 24 |
                                      ((c1 * (256 - c2) & 0xff00) << 8) |
                                      (c1 * (65536 - (c2 * (special)))
                                       >> 8 & 0xff00) |
                                      c1;
                        }
                        break;
                    case 4:
                        for (int x = 0; x < 64 * 2; x++) {
                            int i = x << 8;
                            i /= 64 * 2;
                            int c1 = (i * (discontrast + (power * i))) >> 16;
                            if (c1 > 255)
                                c1 = 255;
                            int c2 = (f1 + (f2 * c1)) >> 8;
                            ramp[x] = 0xff << 24 |
                                      (c1 * (65536 - (c2 * (256 - special))) >> 16)
                                                      << 16 |
                                      (c1 * (256 - c2) & 0xff00) |
                                      c1;
                        }
                        break;
                    case 5:
                        for (int x = 0; x < 64 * 2; x++) {
                            int i = x << 8;
                            i /= 64 * 2;
                            int c1 = (i * (discontrast + (power * i))) >> 16;
                            if (c1 > 255)
                                c1 = 255;
                            int c2 = (f1 + (f2 * c1)) >> 8;
                            ramp[x] = 0xff << 24 |
                                      (c1 << 16) |
                                      (c1 * (256 - c2) & 0xff00) |
                                      (c1 * (65536 - (c2 * (special))) >> 16);
                        }
                        break;
                }
            }
            int refOut = 0x00ffffff;
            int rOut = (refOut >> 16) & 0xff;
            int gOut = (refOut >> 8) & 0xff;
            int bOut = refOut & 0xff;
            final int start = 64 * 2 * 3 / 2;
            final int limit = 128 - start;
            final int divisor = reversed ? 128 : limit;
            for (int x = start; x < 128; x++) {
                int folded = x - start;
                int offset = limit - folded;
                int r = rOut * folded / divisor;
                int g = gOut * folded / divisor;
                int b = bOut * folded / divisor;
                for (int row = 0; row < 64; row++) {
                    int c = columns[col].lookup[row][x];
                    c = 0xff000000 |
                        (r + (((c >> 16) & 0xff) * offset / divisor)) << 16 |
                        (g + (((c >> 8) & 0xff) * offset / divisor)) << 8 |
                        (b + ((c & 0xff) * offset / divisor));
                    columns[col].lookup[row][x] = c;
                }
            }
        }
        return columns;
    }
}
