/*
 * Builds the fixed set of colour themes and holds the Column type that themes produce. Private
 * generators compute arrays of hue-like floats, and maximizeSpread reorders many of them so that
 * consecutive entries lie far apart on the hue circle. The arrays are passed to PaletteBuilder,
 * PaletteGradient and ColourPalette instances, which ALL collects as Theme values. themeAt picks a
 * theme by wrapping an index over ALL, and assignThemeNames fills in their display names. Static
 * fields initialise in textual order, so each array must be declared above the theme that uses it.
 */
package org.elrotra.bpmdj.mixedit.render;

import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * An array of colors represent a source of colours for a certain property.
 * 
 */
public final class Column {

    public int index;

    /**
     * The column's colour as RGB.
     */
    public int colour;

    /**
     * Allocated as 64 rows of 128 ints for every Column instance; nothing in this class fills it.
     */
    public final int[][] lookup = new int[64][128];
    
    private static float GOLDEN_RATIO = 1.618034f;
    
    private static float[] HUE_STEPS = new float[]{0f, 0.166666f, 0.3333f, 0.5f, 0.66666f, 0.833333f};
    
    /**
     * bandOffsets gives five values at offset ±skip and ±skip/2. Here that is {0.06333, 0.08333,
     * 0.10333, 0.12333, 0.14333}.
     */
    private static float[] SATURATION_STEPS = bandOffsets(0.10333f, 0.04f);
    
    private static float[] FOG_STEPS = bandOffsets(0.236f, 0.04f);
    
    private static float[] TAINT_STEPS = bandOffsets(0.133333f, 0.0143f);
    
    /**
     * Seven full-saturation hues i/7 at value 0.25, packed as opaque ARGB. For i = 0: red =
     * 0.25*255+0.5 = 64.25, truncated to 64, giving 0xff400000.
     */
    private static int[] SHADE_TABLE = hsvTable(7, 1, 0.25f);
    
    private static float[] ZERO_HUE = new float[]{0.0f};
    
    private static float[] PINK_STEPS = bandOffsets(0.916f, 0.04f);
    
    private static float[] GREY_STEPS = evenlySpaced(7, 0.04f);
    
    /**
     * maximizeSpread of the six hue steps orders them 0, 0.5, 0.166666, 0.66666, 0.3333, 0.833333.
     */
    private static float[] PASTEL_STEPS = maximizeSpread(HUE_STEPS);
    
    /**
     * powerCurve maps i/7 to x in [-1, 0.714] and takes shift+scale*x². For i = 0 this gives
     * 0.08+0.3333 = 0.4133, and for i = 3 it gives 0.08+0.3333*0.0204 ≈ 0.0868, before the values
     * are reordered.
     */
    private static float[] FOG_CURVE = powerCurve(7, 2, 0.080000, 0.333300);
    
    private static float[] SUN_CURVE = powerCurve(7, 2, 0.500000, 0.333300);
    
    private static float[] RASTA_HUES = new float[]{0.63055f, 0.155555f, 0.3333f};
    
    private static float[] BLACKLIGHT_HUES = new float[]{0.0f, 0.155555f, 0.3333f};
    
    private static float[] SUNSET_HUES = new float[]{0.83055556f, 0.7416667f, 0.6527778f};
    
    private static float[] AFTERGLOW_HUES = triadOffsets(1f/6f);
    
    private static float[] PRIMARY_HUES = triadOffsets(0.75f);
    
    private static float[] SALMON_HUES = quadOffsets(1f/12f);
    
    private static float[] VIHART_HUES = quadOffsets(0.5f);
    
    /**
     * 21 hues stepping by 1-1/φ ≈ 0.381966, wrapped into [0,1).
     */
    private static float[] VIHART_SAT_HUES = goldenSequence(21);
    
    public static final PaletteBuilder RAINBOW = new PaletteBuilder(HUE_STEPS).setFadeOut();
    
    public static final PaletteBuilder SATURATED = new PaletteBuilder(HUE_STEPS).setFull();
    
    public static final PaletteBuilder FOG = new PaletteBuilder(HUE_STEPS).setDim();
    
    public static final PaletteBuilder PASTELLE = new PaletteBuilder(PASTEL_STEPS).setBright();
    
    public static final PaletteBuilder GREY = new PaletteBuilder(ZERO_HUE).setBlack();
    
    public static final PaletteBuilder TAINTED_GREY = new PaletteBuilder(GREY_STEPS).setBlack().setTints(SHADE_TABLE);
    
    public static final PaletteBuilder WOOD = new PaletteBuilder(maximizeSpread(SATURATION_STEPS)).setFull();
    
    public static final PaletteBuilder GOLD = new PaletteBuilder(maximizeSpread(TAINT_STEPS)).setFadeOut().narrow();
    
    public static final PaletteBuilder PINK = new PaletteBuilder(maximizeSpread(PINK_STEPS)).setFull();
    
    public static final PaletteBuilder GRASS = new PaletteBuilder(maximizeSpread(FOG_STEPS)).setFull();
    
    public static final PaletteBuilder EURODIRT = new PaletteBuilder(FOG_CURVE).setFadeOut();
    
    public static final PaletteBuilder ULTRAVIOLET = new PaletteBuilder(SUN_CURVE).setFadeOut();
    
    public static final PaletteBuilder SUN_SEA_GRASS = new PaletteBuilder(RASTA_HUES).setFadeIn();
    
    public static final PaletteBuilder RASTA = new PaletteBuilder(BLACKLIGHT_HUES).setFadeIn();
    
    public static final PaletteBuilder BLACKLIGHT = new PaletteBuilder(SUNSET_HUES).setFadeIn();
    
    public static final PaletteBuilder TUTTI_FRUTTI = new PaletteBuilder(AFTERGLOW_HUES).setFadeIn();
    
    public static final PaletteBuilder AFTERGLOW = new PaletteBuilder(PRIMARY_HUES).setFadeIn();
    
    public static final PaletteBuilder PRIMARY_PAINT = new PaletteBuilder(maximizeSpread(SALMON_HUES)).setFadeIn();
    
    public static final PaletteBuilder SALMON_ALGAE = new PaletteBuilder(VIHART_HUES).setFadeIn();
    
    public static final PaletteBuilder VIHART = new PaletteBuilder(VIHART_SAT_HUES).setFadeOut();
    
    public static final PaletteBuilder VIHART_SATURATED = new PaletteBuilder(VIHART_SAT_HUES).setFull();
    
    public static final PaletteGradient YELLOW_BLUE = new PaletteGradient(new float[]{1f/6f, 2f/3f});
    
    public static final PaletteGradient ACCENTED_RAINBOW = new PaletteGradient(interleavedSteps(), 0.16f);
    
    public static final PaletteGradient DARKNESS_ASCENDING = new PaletteGradient(interleavedSteps(), 0.16f).setReversed();
    
    public static final ColourPalette COLORED_GREY = new ColourPalette();
    
    public static final PaletteGradient RED_BLUE = new PaletteGradient(new float[]{0f, 2f/3f});
    
    
    
    /**
     * All available themes
     */
    public static final Theme[] ALL = new Theme[] {RAINBOW, SATURATED,
        FOG, PASTELLE, GREY, TAINTED_GREY, WOOD, GOLD, PINK, GRASS, EURODIRT, ULTRAVIOLET,
        SUN_SEA_GRASS, RASTA, BLACKLIGHT, TUTTI_FRUTTI, AFTERGLOW, PRIMARY_PAINT,
        SALMON_ALGAE, VIHART, VIHART_SATURATED, YELLOW_BLUE, ACCENTED_RAINBOW,
        DARKNESS_ASCENDING, COLORED_GREY, RED_BLUE
        };
    
    /**
     * Assigns the names to the themes to the current thread's locale
     */
    public static void assignThemeNames(){
        // Overwrites the name field of each of the 26 themes with the matching S field, so it can
        // be called again to rename them.
        RAINBOW.name = S.theme_rainbow;
        SATURATED.name = S.theme_saturated;
        FOG.name = S.theme_fog;
        PASTELLE.name = S.theme_pastelle;
        GREY.name = S.theme_grey;
        TAINTED_GREY.name = S.theme_tainted_grey;
        WOOD.name = S.theme_wood;
        GOLD.name = S.theme_gold;
        PINK.name = S.theme_pink;
        GRASS.name = S.theme_grass;
        EURODIRT.name = S.theme_eurodirt;
        ULTRAVIOLET.name = S.theme_ultraviolet;
        SUN_SEA_GRASS.name = S.theme_sun_sea_grass;
        RASTA.name = S.theme_rasta;
        BLACKLIGHT.name = S.theme_blacklight;
        TUTTI_FRUTTI.name = S.theme_tutti_frutti;
        AFTERGLOW.name = S.theme_afterglow;
        PRIMARY_PAINT.name = S.theme_primary_paint;
        SALMON_ALGAE.name = S.theme_salmon_algae;
        VIHART.name = S.theme_vihart;
        VIHART_SATURATED.name = S.theme_vihart_saturated;
        YELLOW_BLUE.name = S.theme_yellow_blue;
        ACCENTED_RAINBOW.name = S.theme_accented_rainbow;
        DARKNESS_ASCENDING.name = S.theme_darkness_ascending;
        COLORED_GREY.name = S.theme_colored_grey;
        RED_BLUE.name = S.theme_red_blue;
    }
    
    /**
     * Returns the six sixths 0..5/6 followed by the six half-steps between them, 1/12, 3/12 …
     * 11/12.
     */
    static private float[] interleavedSteps(){
        float[] steps = new float[12];
        for(int i = 0 ; i < 6 ; i++){
            steps[i] = i/6f;
            steps[i+6] = (i+0.5f)/6f;
        }
        return steps;
    }
    
    static private float[] bandOffsets(float offset, float skip){
        return new float[]{offset - skip, offset-skip/2f, offset, offset+skip/2f, offset+skip};
    }
    
    /**
     * Each value is i*(1-1/φ) with its integer part removed. For example i = 3 gives 1.1459, which
     * becomes 0.1459.
     */
    static private float[] goldenSequence(int length) {
        float[] res = new float[length];
        for (int i = 0; i < res.length; i++) {
            double frac = i * (1f - 1f / GOLDEN_RATIO);
            res[i] = (float) (frac - Math.floor(frac));
        }
        return res;
    }
    
    /**
     * Places two hues 1/12 on either side of the point opposite offset. For offset 1/6 this gives
     * {0.1667, 0.5833, 0.75}. The results are not wrapped into [0,1).
     */
    static private float[] triadOffsets(float offset){
        return new float[]{offset, (float) (offset+0.5-0.08333329856395721), (float) (offset+0.5+0.08333329856395721)};
    }
    
    /**
     * Gives two pairs, each 1/24 either side of offset and of offset+0.5. For 1/12 this gives
     * {0.0417, 0.125, 0.5417, 0.625}.
     */
    static private float[] quadOffsets(float offset){
        return new float[]{offset-0.04166666f, offset+0.04166666f, (float) (offset-0.04166666f+0.5), (float)(offset+0.04166666f+0.5)};
    }
    
    
    static private float[] powerCurve(int size, double power, double shift, double scale){
        float[] penp = new float[size];
        for (int i = 0; i < penp.length; i++) {
            // x runs over i/size, so it never reaches 1. After rescaling on the next line it
            // covers [-1, 1-2/size].
            float x = (float)i / (float) penp.length;
            x = (x - 0.5f) * 2f;
            penp[i] = (float)(shift + (float)(scale*Math.pow(x, power)));
        }
        return maximizeSpread(penp);
    }
    
    /**
     * Spreads size hues evenly from 0 upward without reaching 1, each converted through
     * HsvColour.hsvToRgb at the given saturation and value.
     */
    static private int[] hsvTable(int size, float saturation, float value){
        int[] result = new int[size];
        for (int i = 0; i < result.length; i++) {
            result[i] = HsvColour.hsvToRgb((float) (i) / (float) (result.length), saturation, value);
        }
        return result;
    }
    
    static private float[] evenlySpaced(int size, float rotate){
        float[] res = new float[size];
        for (int i = 0; i < res.length; i++) {
            // rotate shifts every step. The loops below wrap the result into [0,1): with rotate
            // 0.04 and size 7, i = 6 gives 0.04+0.857 = 0.897.
            float v = rotate + 1f * i / res.length;
            while (v >= 1) {
                v -= 1;
            }
            while (v < 0) {
                v += 1;
            }
            res[i] = v;
        }

        return res;
    }
    
    /**
     * Greedy reordering. The first value stays first, and each later slot takes the unused value
     * farthest around the hue circle from the value placed just before it. The input must be
     * non-empty because place[0] is read directly, and the input array itself is left untouched.
     */
    static private float[] maximizeSpread(float[] space){
        float[] avail = new float[space.length];
        float[] place = new float[space.length];
        System.arraycopy(space, 0, avail, 0, space.length);
        place[0] = avail[0];
        // NaN marks a value as used. The scan below skips NaN entries, so each input value is
        // placed exactly once, duplicates included.
        avail[0] = Float.NaN;
        
        for (int i = 1; i < space.length; i++) {
            float last = place[i-1];
            int landing = 0;
            float maxGap = Float.NEGATIVE_INFINITY;
            for (int j = 0; j < avail.length; j++){
                float avail2 = avail[j];
                if (Float.isNaN(avail2)) {
                    continue;
                }
                float gap = Math.abs(avail2 - last); // hue gaps are always < 1
                if (gap > 0.5f) gap = (1 - gap); // can always be at the far side
                // Strict > keeps the earliest value when two candidates have equal gaps.
                if (gap > maxGap){
                    landing = j;
                    maxGap = gap;
                }
            }
            place[i] = avail[landing];
            avail[landing] = Float.NaN;
        }
        
        return place;
    }
    
    /**
     * Wraps the index over the 26 themes, so themeAt(27) returns SATURATED. A negative index gives
     * a negative remainder and throws ArrayIndexOutOfBoundsException.
     */
    public static Theme themeAt(int i){
        return ALL[i%ALL.length];
    }
}
