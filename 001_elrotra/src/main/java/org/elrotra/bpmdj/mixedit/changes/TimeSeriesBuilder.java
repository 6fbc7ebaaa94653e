/*
 * Gathers the three value lists for a TimeSeries. The set methods replace a whole Vector and the
 * add methods append one boxed Integer; each marks its list present and returns the builder.
 * setTimes followed by addTime appends to the very Vector the caller passed in, since the builder
 * keeps that reference.
 */
package org.elrotra.bpmdj.mixedit.changes;

import java.util.Vector;

public class TimeSeriesBuilder
{
	Vector times = new Vector();
	private boolean hasTimes = false;
	public TimeSeriesBuilder setTimes(Vector value)
	{
		if (!hasTimes) hasTimes = true;
		this.times = value;
		return this;
	}
	public TimeSeriesBuilder addTime(int value)
	{
		if (!hasTimes) hasTimes = true;
		this.times.addElement(new Integer(value));
		return this;
	}

	Vector xValues = new Vector();
	private boolean hasXValues = false;
	public TimeSeriesBuilder setXValues(Vector value)
	{
		if (!hasXValues) hasXValues = true;
		this.xValues = value;
		return this;
	}
	public TimeSeriesBuilder addXValue(int value)
	{
		if (!hasXValues) hasXValues = true;
		this.xValues.addElement(new Integer(value));
		return this;
	}

	Vector yValues = new Vector();
	private boolean hasYValues = false;
	public TimeSeriesBuilder setYValues(Vector value)
	{
		if (!hasYValues) hasYValues = true;
		this.yValues = value;
		return this;
	}
	public TimeSeriesBuilder addYValue(int value)
	{
		if (!hasYValues) hasYValues = true;
		this.yValues.addElement(new Integer(value));
		return this;
	}

	TimeSeriesBuilder() {}

	public TimeSeries build()
	{
		return new TimeSeries(this);
	}
}
