package org.elrotra.bpmdj.mixedit.controls;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.scene.CacheHint;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.elrotra.bpmdj.mixedit.strings.StringResources;

/**
 * A reusable image button with a number of states, each with an off and an on image
 */
public class ImageButton extends StackPane {

    /**
     * The icon currently being displayed
     */
    protected final ImageView icon = new ImageView();
    /**
     * The current press listener
     */
    PressListener pressListener;
    /**
     * The current release listener
     */
    private ReleaseListener releaseListener;
    /**
     * Images per state; the second index selects the off (0) or on (1) image
     */
    protected Image[][] stateImages = null;
    /**
     * If set to true, the button will be in 'pushed' position until the animation is complete
     */
    public boolean autoRelease;
    /**
     * The current state of this image button
     */
    public int stateIndex = 0;
    /**
     * 1 if the button is visually pressed, 0 otherwise
     */
    protected int pushedState = 0;
    /**
     * Event handler for mouse press events
     */
    private final EventHandler pressHandler = new PressHandler(this);
    /**
     * The tooltip for this element
     */
    private Tooltip tooltip;

    /**
     * The labels associated with each state
     */
    String[] stateLabels;

    /**
     * The pushed property of this image button, note that this is for listeners
     */
    final private BooleanProperty pushedProperty = new PushedProperty(this, false);
    /**
     * Lets style sheets target a pushed button through the pushed property.
     */
    static final PseudoClass PUSHED_PSEUDO_CLASS = PseudoClass.getPseudoClass("pushed");
    /**
     * If locked is true, setPushed leaves the pushed property unchanged
     */
    public boolean locked = false;

    /**
     * Without images; setStateImages must run before any refresh of the image.
     */
    public ImageButton() {
        super();
        setOnMousePressed(pressHandler);
        initStyle();
    }


    /**
     * Sets the tooltip for this image button
     *
     * @param key The key in the string Resolver
     * @return The image button this was invoked on
     */
    public ImageButton setTooltipKey(String key) {
        return setTooltip(StringResources.getText(key));
    }

    /**
     * Sets the tooltip for this image button
     *
     * @param text The text to set in the tooltip
     * @return The image button this was invoked on
     */
    public ImageButton setTooltip(String text) {
        if (tooltip == null) {
            tooltip = new Tooltip(text);
            Tooltip.install(this, tooltip);
        } else {
            tooltip.setText(text);
        }
        return this;
    }

    /**
     * Sets the labels that are associated with the states
     *
     * @param labels the keys of the labels
     */
    public void setLabels(String[] labels) {
        stateLabels = labels;
    }

    private void initStyle() {
        getStyleClass().add("tool_button");
        icon.setFitWidth(40);
        icon.setSmooth(true);
        icon.setPreserveRatio(true);
        getChildren().add(icon);
        setPickOnBounds(true);
        setCache(true);
        setCacheHint(CacheHint.SPEED);
    }

    /**
     * Uses the name_off and name_on images of the single state.
     */
    public ImageButton(String name) {
        this(name + "_off", name + "_on");
    }


    /**
     * Only this constructor handles mouse releases; a release with no release listener does
     * nothing.
     */
    public ImageButton(String regular, String pressed) {
        super();
        /** create images */
        stateImages = new Image[1][2];
        stateImages[0][0] = new Image("/images/desktop_" + regular + ".png");
        stateImages[0][1] = new Image("/images/desktop_" + pressed + ".png");
        setOnMousePressed(pressHandler);
        setOnMouseReleased((event) -> {
            if (releaseListener == null)
                return;
            animate();
            releaseListener.buttonUp();
        });
        initStyle();
        icon.setImage(stateImages[0][0]);
    }

    /**
     * Sets the off and on images of each state.
     *
     * @param states An array of images in the /images directory of the project
     */
    public void setStateImages(String[] states) {
        int count = states.length;
        stateImages = new Image[count][2];
        // Each state needs both desktop_NAME_off.png and desktop_NAME_on.png under /images.
        for (int state = 0; state < count; state++) {
            stateImages[state][0] = new Image("/images/desktop_" + states[state] + "_off.png");
            stateImages[state][1] = new Image("/images/desktop_" + states[state] + "_on.png");
        }
        refreshImage();
    }

    /**
     * Performs an animation
     */
    protected void animate() {
        /** perform a two-stage animation */
        Timeline timeline = new Timeline();
        // With autoRelease the button looks pressed until the 200 ms animation ends.
        if (autoRelease)
            setPushed(true);
        // Squashes vertically to zero and back within 100 ms, then horizontally within the next
        // 100 ms.
        timeline.getKeyFrames().addAll(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(icon.scaleYProperty(), 1)),
                new KeyFrame(new Duration(50),
                        new KeyValue(icon.scaleYProperty(), 0)),
                new KeyFrame(new Duration(100),
                        new KeyValue(icon.scaleYProperty(), 1),
                        new KeyValue(icon.scaleXProperty(), 1)),
                new KeyFrame(new Duration(150),
                        new KeyValue(icon.scaleXProperty(), 0)),
                new KeyFrame(new Duration(200),
                        new KeyValue(icon.scaleXProperty(), 1))
        );
        if (autoRelease)
            timeline.setOnFinished(event -> setPushed(false));
        timeline.play();
    }

    /**
     * Changes the state of the button
     */
    public void cycleState() {
        // The first call only presses the button; later calls advance the state, skipping states
        // without an off image.
        if (pushedState == 0)
            setPushed(true);
        else {
            do {
                // Wraps around, e.g. with 3 states index 2 moves to 0.
                stateIndex = (stateIndex + 1) % stateImages.length;
            } while (stateImages[stateIndex][0] == null);
            refreshImage();
        }
    }

    /**
     * Sets if the button is pushed (pressed on the screen) or not
     *
     * @param push true to push the button
     */
    public void setPushed(boolean push) {
        // When locked, only the visuals change and the pushed property is left alone.
        if (!locked)
            pushedProperty.set(push);
        final int newPushState = push ? 1 : 0;
        // The image is refreshed only when the visual state actually changes.
        if (newPushState == pushedState)
            return;
        pushedState = newPushState;
        refreshImage();
    }

    /**
     * The property takes push while the image follows on, so the two can differ.
     */
    public void setPushedAndState(boolean on, boolean push) {
        pushedProperty.set(push);
        final int newPushState = on ? 1 : 0;
        if (newPushState == pushedState)
            return;
        pushedState = newPushState;
        refreshImage();
    }

    /**
     * Sets the pushed property (irrespective of the visuals)
     *
     * @param value The new value of the pushed property
     */
    public void setPushedProperty(boolean value) {
        pushedProperty.set(value);
    }

    /**
     * Checks if the button is pushed
     *
     * @return true if it is
     */
    public boolean isPushed() {
        return pushedProperty.get();
    }

    /**
     * Checks if the button is shown in the down state
     *
     * @return true if the button is down
     */
    public boolean isDown() {
        return pushedState == 1;
    }

    /**
     * Sets the given state
     *
     * @param state The new state of this button
     */
    public void setState(int state) {
        // The state is not range checked, so an index past stateImages fails in refreshImage.
        stateIndex = state;
        refreshImage();
    }

    private void refreshImage() {
        /* refresh the image */
        icon.setImage(stateImages[stateIndex][pushedState]);
        // With labels set, each state change also replaces the tooltip.
        if (stateLabels != null)
            setTooltipKey(stateLabels[stateIndex]);

    }

    /**
     * Sets the given listener
     *
     * @param pressListener The listener to set
     */
    public void setPressListener(PressListener pressListener) {
        this.pressListener = pressListener;
    }

    /**
     * Sets the given listener
     *
     * @param releaseListener The listener to set
     */
    public void setReleaseListener(ReleaseListener releaseListener) {
        this.releaseListener = releaseListener;
    }

    public double getBaselineOffset() {
        // Three quarters of the icon height, e.g. 15 after setIconHeight(20).
        return icon.getFitHeight() * 0.75;
    }

    public void setIconHeight(int value) {
        this.icon.setFitHeight(value);
    }
}
