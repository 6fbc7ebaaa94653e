/*
 * Wraps a Region as a list cell whose shown height animates between zero and its preferred height.
 * setState picks the target, and animateStep moves position toward it by a given step. The owner's
 * animation count goes up when a move starts and down when it ends or the cell is released. An
 * ending move advances the node's mark, and release hands the cell back to the owner for reuse.
 */
package org.elrotra.bpmdj.mixedit.levelmeter.graph;

import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

public class LinearCell {
    protected Region region;
    Rectangle clip;
    protected CandidateListView owner;
    protected boolean selected;
    private double cachedHeight;
    double position;
    private boolean animating;
    private double expansion;

    protected LinearCell(CandidateListView owner) {
        this.clip = new Rectangle();
        // this.owner is still null here, so a null owner returns at once; attach is what adds the
        // region to the owner.
        if (owner == this.owner) {
            return;
        }
        this.owner = owner;
        if (owner != null && this.region != null) {
            owner.addNode(this.region);
        }
    }

    protected void attach(Region region) {
        this.region = region;
        region.getStyleClass().add("linear-list-cell");
        this.region.setClip(this.clip);
        if (this.owner != null) {
            this.owner.addNode(region);
        }
    }

    void setSelected(boolean selected) {
        if (selected) {
            if (!this.selected) {
                this.region.getStyleClass().add("selected");
            }
        } else if (this.selected) {
            this.region.getStyleClass().removeAll("selected");
        }
        if (this.selected != selected) {
            this.selected = selected;
        }
    }

    double measureHeight(FlowNode node, double width) {
        double prefHeight = this.region.prefHeight(width);
        // A changed preferred height moves the target, so animateStep with step 0 starts the
        // animation count if needed.
        if (prefHeight != this.cachedHeight) {
            this.cachedHeight = prefHeight;
            animateStep(node, 0.0d);
        }
        return this.cachedHeight;
    }

    /** Moves the position by at most step towards the expanded height; returns false once it is reached. */
    boolean animateStep(FlowNode node, double step) {
        double targetHeight = this.cachedHeight * this.expansion;
        if (targetHeight == this.position) {
            if (this.animating) {
                if (node.mark == 1) {
                    node.mark = 0;
                } else if (node.mark == 2) {
                    node.mark = 3;
                }
                this.animating = false;
                this.owner.adjustAnimationCount(-1);
            }
            return false;
        }
        if (!this.animating) {
            this.animating = true;
            this.owner.adjustAnimationCount(1);
        }
        // E.g. height 30, expansion 0, step 8: position goes 30, 22, 14, 6, 0, and the next call
        // returns false and advances the mark.
        if (targetHeight < this.position) {
            this.position -= step;
            if (this.position < targetHeight) {
                this.position = targetHeight;
            }
        } else {
            this.position += step;
            if (this.position > targetHeight) {
                this.position = targetHeight;
            }
        }
        return true;
    }

    public void release() {
        if (this.animating) {
            // Releasing in mid-animation snaps to the target and lowers the owner's count.
            this.position = this.cachedHeight * this.expansion;
            this.animating = false;
            this.owner.adjustAnimationCount(-1);
        }
        if (this.region != null) {
            this.region.setVisible(false);
        }
        this.owner.recycleCell(this);
    }

    void start(FlowNode node, boolean collapsed) {
        // Passing -1 asks for the preferred height without a width constraint.
        this.cachedHeight = this.region.prefHeight(-1.0d);
        if (collapsed) {
            this.position = 0.0d;
        } else {
            this.position = this.cachedHeight;
        }
        this.expansion = 1.0d;
        animateStep(node, 0.0d);
    }

    void setState(FlowNode node, int state) {
        if (state == 1) {
            this.expansion = 1.0d;
        } else if (state == 2) {
            this.expansion = 0.0d;
        }
        animateStep(node, 0.0d);
    }

    protected void bindItem(Object item) {
    }

    public void onUpdate() {
    }
}
