/*
 * Holds a table of polynomial coefficients for a resampling filter. For each of phases phase
 * points and width taps, the table holds depth coefficients of a polynomial in the fractional
 * position between phase points. The constructor scales the input table by gain and reorders it,
 * so SincInterpolator can walk one phase's block in a straight line and evaluate each tap's
 * polynomial by Horner's rule. phaseOffset gives the start of that block, and center shifts the
 * window relative to the input sample.
 */
package org.elrotra.bpmdj.mixedit.audio.render;

final class FilterKernel {
	/**
	 * Total taps inside of the window we will be taking
	 */
	public final int width;

	/**
	 * Number of discrete points inside phase register
	 */
	public final int phases;

	/**
	 * Entries per tap
	 */
	public final int depth;
	
	/**
	 * Distance between consecutive phases in the reordered table
	 */
	private final int stride;

	/**
	 * Reordered coefficient table
	 */
	public final double[] coeffs;

	/**
	 * Center position
	 */
	public final double center;
	
	/**
	 * The default filter kernel
	 */
	public static FilterKernel DEFAULT = createDefault();
	

	FilterKernel(int width, int phases, int depth, double[] coefficientTable, double gain, double center) {
		this.width = width;
		this.phases = phases; //Assume distance between points is 1/phases;
		this.depth = depth;
		// One phase's block holds width * depth values, which is 14 * 3 = 42 for the default
		// kernel.
		this.stride = width * depth;
		this.center = center;
		
		// The caller's array is scaled in place, so it holds the scaled values after construction.
		for(int i = 0; i < coefficientTable.length; ++i)
			coefficientTable[i] *= gain;
		
		this.coeffs = reorder(coefficientTable);
	}
	
	
    /**
     * The source table is level-major: level y, then tap z, then phase x. For example, tap 1,
     * phase 2, level 0 reads index 1*3 + 2 = 5 in the default layout.
     */
    private double coefficientAt(double[] table, int z, int x, int y) {
		return table[y * width * phases + z * phases + x];
	}
    
	/**
	 * reorder(x , y , z) = x * stride + y * depth + depth - 1 - z
	 */
    private double[] reorder(double[] table) {
    	double[] obj = new double[table.length];
    	for(int sample = 0; sample < phases; ++sample)
    		for(int tab = 0; tab < width; ++tab)
        		for(int level = 0; level < depth; ++level) {
    				// Levels are stored highest first, so SincInterpolator's Horner loop reads
    				// them in order. In the default kernel, phase 1, tap 0, level 2 lands at 42 +
    				// 0 + 0 = 42.
    				obj[sample*stride + tab*depth + depth - 1 - level] = 
    					coefficientAt(table, tab, sample, level);
        		}
    	return obj;
	}


	/**
	 * In the default kernel, phase 2 starts at 2 * 42 = 84.
	 */
	public int phaseOffset(int thatIdx) {
		return thatIdx * stride;
	}
    
    /**
     * Polynomial coefficients per tap and phase, level first
     */
	private static FilterKernel createDefault() {
		double gain = 0.14086456282797305;
		double factors[] = {0.000287810386, 0.00470096244, 0.0793412570, 0.439824536, 1.31192924, 2.67892232, 4.16465421, 5.16499621, 5.15592605, 3.99000369, 2.00785470, -0.0742377060, -1.52569354, -1.94402804, -1.40915797, -0.386484652, 0.544712939, 0.977559688, 0.832191447, 0.322691788, -0.213133045, -0.508501962, -0.482928807, -0.236313854, 0.0476034568, 0.216891966, 0.220894063, 0.108361553, -0.0263421832, -0.106276015, -0.107491548, -0.0553793711, 0.00486314061, 0.0394357182, 0.0406217506, 0.0217199064, 0.00160318761, -0.00840370106, -0.00810525279, -0.00362112499, -0.000413413072, 0.000233101911, -0.00326760325, -0.00646028234, 0.146793247, 0.590235537, 1.18931309, 1.57853546, 1.40402774, 0.576506323, -0.633522788, -1.74564700, -2.24153717, -1.91309453, -0.955568978, 0.158239169, 0.936193787, 1.10969783, 0.733284446, 0.106542194, -0.415412084, -0.606616434, -0.454898908, -0.120841199, 0.182941623, 0.312543429, 0.249935829, 0.0805376898, -0.0783213666, -0.147769751, -0.118735248, -0.0370656555, 0.0372608374, 0.0671425397, 0.0517812605, 0.0155564930, -0.0140896327, -0.0235058137, -0.0159635057, -0.00344701792, 0.00414108065, 0.00456234829, 0.00159503132, -0.000317301882, 0.00564310141, 0.0774786707, 0.211791763, 0.284703201, 0.185158633, -0.0841118142, -0.398497442, -0.586821615, -0.540397941, -0.247558080, 0.150864737, 0.459312895, 0.541539400, 0.384673917, 0.0939576331, -0.174932542, -0.301635463, -0.256239225, -0.0987146864, 0.0682216764, 0.159795852, 0.148668245, 0.0662563431, -0.0271234898, -0.0807045577, -0.0776841351, -0.0355333136, 0.0123206602, 0.0388535040, 0.0364199073, 0.0154608563, -0.00659814558, -0.0172735099, -0.0146307777, -0.00504363288, 0.00331049461, 0.00601267607, 0.00383904192, 0.000392549958, -0.00136315264, -0.000976017430, 0.0000746699178};
		// reorder reads width * phases * depth = 126 entries, so the factors array must hold at
		// least that many.
		return new FilterKernel(14, 3, 3, factors, gain, 2.0);
		
	}
	
	
   
}
