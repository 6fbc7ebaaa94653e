/*
 * Builds an undecorated splash window: the logo scaled to 320 pixels high, a separator and a
 * loading label, stacked bottom-centred in a VBox. It then hands the stage and scene to the
 * StageHost to show.
 */
package org.elrotra.bpmdj.mixedit.application;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.elrotra.bpmdj.mixedit.gui.IconLoader;

public class SplashScreen implements SplashProvider {
    /**
     * volatile so any thread polling it sees the true set by the onShown handler.
     */
    public static volatile boolean loaded = false;
    @Override
    public void showSplash(StageHost handler) {
        Stage splash = new Stage(StageStyle.UNDECORATED);
        VBox splashLayout = new VBox(5);
        ImageView vi = IconLoader.view("logo");
        vi.setFitHeight(320);
        vi.setPreserveRatio(true);
        Label label = new Label("Loading v4.9.1 (49102) ...");
        label.setId("software-title");
        splashLayout.setId("splash");
        splashLayout.getChildren().addAll(vi, new Separator(), label);
        splashLayout.setAlignment(Pos.BOTTOM_CENTER);
        // Insets run top, right, bottom, left: 10 above and below, 112 on each side.
        splashLayout.setPadding(new Insets(10, 112, 10, 112));
        Scene splashScene = new Scene(splashLayout);
        splash.setOnShown(e -> loaded=true);
        handler.show(splash, splashScene);        
    }
    
}
