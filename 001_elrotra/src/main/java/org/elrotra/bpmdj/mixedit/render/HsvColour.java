package org.elrotra.bpmdj.mixedit.render;

public final class HsvColour {

    int red;
    
    int green;
    
    int blue;
    
    /**
     * Sets the colour based on the hsv (all floats in [0,1])
     * @param h the hue
     * @param s the saturation
     * @param v the value
     */
    void setHsv(float h, float s, float v){
        float r,g,b;
        r = 0;
        g = 0;
        b = 0;
        
        // With zero saturation the hue is ignored and all three channels equal v.
        if (s == 0) { // HSV from 0 to 1
            // Adding 0.5 before the int cast rounds to nearest: v = 1 gives 255.5, stored as 255.
            r = v * 255.0f + 0.5f;
            g = v * 255.0f + 0.5f;
            b = v * 255.0f + 0.5f;
        } else {
            // Only the fractional part of h is used, so hues outside [0,1] wrap and h = 1 equals h
            // = 0. Example: h = 0.25 gives var_h 1.5, sector 1, fraction 0.5.
            float var_h = (h - (float) Math.floor(h)) * 6;
            float var_i = (float) Math.floor(var_h);
            // var_h is never negative, so this equals var_i. A hue a hair below a whole number,
            // such as -1e-10, makes h - floor(h) round to 1 and gives sector 6.
            int sector = (int) var_h;
            // var_1 is the lowest channel; across a sector var_2 falls from v to var_1 and var_3
            // rises from var_1 to v.
            float var_1 = v * (1 - s);
            float var_2 = v * (1 - s * (var_h - var_i));
            float var_3 = v * (1 - s * (1 - (var_h - var_i)));
            float var_r;
            float var_g;
            float var_b;
            if (sector == 0) {
                var_r = v;
                var_g = var_3;
                var_b = var_1;
            } else if (sector == 1) {
                var_r = var_2;
                var_g = v;
                var_b = var_1;
            } else if (sector == 2) {
                var_r = var_1;
                var_g = v;
                var_b = var_3;
            } else if (sector == 3) {
                var_r = var_1;
                var_g = var_2;
                var_b = v;
            } else if (sector == 4) {
                var_r = var_3;
                var_g = var_1;
                var_b = v;
            } else if (sector == 5) {
                var_r = v;
                var_g = var_1;
                var_b = var_2;
            } else {
                // a sector outside 0..5 leaves the colour as it was
                return;
            }
            r = (var_r) * 255.0f + 0.5f;
            g = (var_g) * 255.0f + 0.5f;
            b = (var_b) * 255.0f + 0.5f;
        }
        
        red = (int) r;
        green = (int) g;
        blue = (int) b;
    }
    
    
    /**
     * Converts an HSV colour to RGB.
     * 
     * H is in [0,1]
     * S is in [0,1]
     * V is in [0,1]
     */
    public static int hsvToRgb(float h, float s, float v){
        float r,g,b;
        r = 0;
        g = 0;
        b = 0;
        
        if (s == 0) { // HSV from 0 to 1
            r = v * 255.0f + 0.5f;
            g = v * 255.0f + 0.5f;
            b = v * 255.0f + 0.5f;
        } else {
            float var_h = (h - (float) Math.floor(h)) * 6;
            float var_i = (float) Math.floor(var_h);
            int sector = (int) var_h;
            float var_1 = v * (1 - s);
            float var_2 = v * (1 - s * (var_h - var_i));
            float var_3 = v * (1 - s * (1 - (var_h - var_i)));
            float var_r;
            float var_g;
            float var_b;
            if (sector == 0) {
                var_r = v;
                var_g = var_3;
                var_b = var_1;
            } else if (sector == 1) {
                var_r = var_2;
                var_g = v;
                var_b = var_1;
            } else if (sector == 2) {
                var_r = var_1;
                var_g = v;
                var_b = var_3;
            } else if (sector == 3) {
                var_r = var_1;
                var_g = var_2;
                var_b = v;
            } else if (sector == 4) {
                var_r = var_3;
                var_g = var_1;
                var_b = v;
            } else if (sector == 5) {
                var_r = v;
                var_g = var_1;
                var_b = var_2;
            } else {
                // a sector outside 0..5 yields black
                var_r = 0;
                var_g = 0;
                var_b = 0;
            }
            r = (var_r) * 255.0f + 0.5f;
            g = (var_g) * 255.0f + 0.5f;
            b = (var_b) * 255.0f + 0.5f;
        }
        
        // Channels are not clamped: v above 1 gives a value over 255 that spills into the next
        // byte.
        return 0xff000000
                | (((int) r) << 16)
                | (((int) g) << 8)
                | (((int) b));
    }
    
    /**
     * Interprets an HSV colour with an alpha channel and converts it
     * to an ARGB colour
     * 
     * H must be in [0,360]
     * 
     * S must be in [0,255]
     * 
     * V must be in [0,255]
     * 
     * A must be in [0,255]
     */
    public static int hsvaToArgb(float h, float s, float v, float a){
        // The mask swaps the opaque alpha from hsvToRgb for a. Example: h 180, s 255, v 255, a 128
        // gives 0x8000ffff.
        return hsvToRgb(h/360f, s/255f, v/255f) & 0x00ffffff | (((int) a) << 24);
    }
    
}
