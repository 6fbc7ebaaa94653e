package org.elrotra.bpmdj.mixedit.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColumnThemeTest {

	private static int brightness(int argb) {
		return ((argb >> 16) & 0xff) + ((argb >> 8) & 0xff) + (argb & 0xff);
	}

	@Test
	void everyThemeBuildsOpaqueRampsFromDarkToBright() {
		for (Theme theme : Column.ALL) {
			Column[] columns = theme.createColors(0.6f);
			assertTrue(columns.length > 0);
			for (Column c : columns) {
				for (int row = 0; row < 64; row += 21) {
					int[] ramp = c.lookup[row];
					assertEquals(128, ramp.length);
					assertEquals(0xff, ramp[127] >>> 24);
					assertTrue(brightness(ramp[0]) < brightness(ramp[127]));
				}
			}
		}
		// the grey map keeps channels equal; the rainbow's first two columns differ in hue
		int g = Column.GREY.createColors(0.6f)[0].lookup[10][100];
		assertEquals(g & 0xff, (g >> 16) & 0xff);
		Column[] rainbow = Column.RAINBOW.createColors(0.6f);
		assertNotEquals(rainbow[0].colour, rainbow[1].colour);
	}
}
