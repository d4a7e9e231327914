/*
 * Stores one trace sample's optional heat value and turns it into a color resource. The color band
 * depends on where the value falls relative to a caller-supplied maximum. The class also carries
 * display flags that the shot tracer reads and rewrites on cloned copies. setValues is the normal
 * entry point: it stores the value and recolors the sample in one step.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import com.velrazo.croberts.mantis.trace.TraceSnapshot;
import com.velrazo.croberts.mantis.shotgun.R;

public class HeatShot extends TraceSnapshot {
    public boolean isHoldPoint;
    public boolean isEdge;
    /**
     * Stays null until setValues runs, and while it is null updateHeatColor leaves the inherited
     * color untouched.
     */
    private Float value;
    public int setIndex = 0;
    public boolean isHidden = false;
    public Float peakValue;
    public String label;
    public boolean recoiling = false;   // sample lies in the recoil after the shot
    public boolean highlighted = false;
    public boolean outlined = false;

    public HeatShot(float newX, float newY) {
        super(newX, newY);
    }

    /**
     * Bands the value by fractions of max. With max 8: 8 or more gives red, 6 gives orange, 4
     * gives yellow and 2 gives lime. Anything strictly between -2 and 2 gives green. -8 or below
     * gives dark blue, -6 gives blue, -4 gives teal, and -3 or exactly -2 gives lime.
     */
    public void updateHeatColor(float max) {
        if (this.value != null) {
            if (this.value >= max) {
                this.color = R.color.heat_red;
            } else if ((double)this.value.floatValue() >= (double)max * 0.75D) {
                this.color = R.color.heat_orange;
            } else if ((double)this.value.floatValue() >= (double)max * 0.5D) {
                this.color = R.color.heat_yellow;
            } else if ((double)this.value.floatValue() >= (double)max * 0.25D) {
                this.color = R.color.heat_lime;
            } else if (!((double)this.value.floatValue() < (double)max * 0.25D) || !((double)this.value.floatValue() > (double)max * -0.25D)) {
                if (this.value <= max * -1.0F) {
                    this.color = R.color.heat_dark_blue;
                } else if ((double)this.value.floatValue() <= (double)max * -0.75D) {
                    this.color = R.color.heat_blue;
                } else if ((double)this.value.floatValue() <= (double)max * -0.5D) {
                    this.color = R.color.heat_teal;
                } else {
                    this.color = R.color.heat_lime;
                }
            } else {
                this.color = R.color.heat_green;
            }

        }
    }

    @Override
    protected HeatShot clone() {
        HeatShot copy = new HeatShot(this.x, this.y);
        copy.color = this.color;
        copy.value = this.value;
        copy.hit = this.hit;
        copy.mirrored = this.mirrored;
        copy.setIndex = this.setIndex;
        copy.zeroed = this.zeroed;
        copy.isHidden = this.isHidden;
        copy.peakValue = this.peakValue;
        copy.label = this.label;
        copy.recoiling = this.recoiling;
        copy.highlighted = this.highlighted;
        copy.outlined = this.outlined;
        return copy;
    }

    /**
     * The value is stored before recoloring because updateHeatColor reads the field, not the
     * argument.
     */
    public void setValues(float newValue, float max) {
        this.value = newValue;
        this.updateHeatColor(max);
    }
}
