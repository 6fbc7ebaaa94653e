package org.elrotra.bpmdj.mixedit.render;

/**
 * A theme is used to encode colours
 */
public abstract class Theme {
    
    /**
     * Called by ThemeModel with its strength whenever theme or strength changes.
     */
    abstract Column[] createColors(float f);
    @Override
    public String toString(){
        return name;
    }
    
    /**
     * The name of the theme
     */
    public String name;
    
}
