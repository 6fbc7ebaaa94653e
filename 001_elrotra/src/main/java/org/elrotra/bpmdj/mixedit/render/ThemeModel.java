/*
 * Holds the current theme, its strength, a colour offset and an enabled flag, and notifies
 * observers when any of them changes. Each setter returns without notifying when the value is the
 * same. setTheme regenerates colors through theme.createColors only when the theme or the strength
 * actually changed.
 */
package org.elrotra.bpmdj.mixedit.render;

import org.elrotra.events.Observable2;

/**
 * A theme holds a pointer to the current color map
 */
public class ThemeModel extends Observable2
{
    public Column[] colors;
    
    public Theme theme;

    public float strength = 0.6f;
    
    public int offset;
           
    public boolean enabled = true;

    public void setThemeIndex(int index){
        setTheme(Column.themeAt(index), strength);
    }
    
    public void setStrength(float strength){
        setTheme(theme, strength);
    }

    public void setThemeIndex(int index, float strength){
        setTheme(Column.themeAt(index), strength);
    }

    /**
     * Themes are compared by identity and strength by exact float equality. If a strength changes
     * while no theme has been set, createColors is called on null.
     */
    public boolean setTheme(Theme theme, float strength) {
        boolean changed = false;
        if (theme != this.theme) {
            this.theme = theme;
            changed = true;
        }
        if (this.strength != strength) {
            this.strength = strength;
            changed = true;
        }
        if (changed) {
            setColors(this.theme.createColors(this.strength));
        }
        return changed;
    }

    private void setColors(Column[] colors) {
        this.colors = colors;
        notifyChanged();
    }
    
    /**
     * colors stays null until setTheme first succeeds. Indices wrap by modulo, so a negative i or
     * an empty array throws.
     */
    public Column colorAt(int i){
        return colors[i%colors.length];
    }
    
    public void setOffset(int offset){
        if (this.offset == offset) return;
        this.offset = offset;
        notifyChanged();
    }
    
    public void setEnabled(boolean enabled){
        if (enabled == this.enabled) return;
        this.enabled = enabled;
        notifyChanged();
    }

}
