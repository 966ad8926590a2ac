/*
 * A single-choice item listing the built-in color palettes, using each name as both value and
 * text. The choice whose name matches value, ignoring case, starts selected, and the one matching
 * defaultValue becomes the default.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.util.ColorPaletteUtil;

public class ColorPaletteItem extends SingleSelectionItem {

	private static final Object[] PALETTES = ColorPaletteUtil.getBuiltInPalettes();

	ColorPaletteItem(String name, String description, String value, String defaultValue) {
		super(name, description, null);
		Choice[] choices = new Choice[PALETTES.length];
		for (int i=0; i<PALETTES.length; i++) {
			String paletteName = (String) PALETTES[i];
			boolean selected = paletteName.equalsIgnoreCase(value);
			boolean isDefaultValue = paletteName.equalsIgnoreCase(defaultValue);
			choices[i] = new Choice(paletteName, paletteName, null, selected, isDefaultValue);
		}
		setChoices(choices);
	}

}
