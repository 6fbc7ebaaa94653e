package org.elrotra.bpmdj.mixedit.playback2;

import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a tempo curve
 */
public class TempoCurve2 {
	/**
	 * Maximal slope allowed in the curves
	 */
	double step = Math.log(1.001);
	/**
	 * The source curve and the curves derived from it
	 */
	TempoCurve inputCurve,lowerCurve=new TempoCurve(),upperCurve=new TempoCurve(), forwardCurve=new TempoCurve(), inverseCurve=new TempoCurve();
	/**
	 * Temporary map storage to be used as long as we are building the curve
	 */
	TreeMap pointMap=new TreeMap();
	
	TempoCurve2() {
		// The default forward curve is flat at referenceLog and the inverse is flat at 1, so
		// ratioAt gives exp(referenceLog) until curves are set.
		forwardCurve.append(new CurvePoint(0,MixController.referenceLog,0));
		forwardCurve.rebuildIndex();
		
		inverseCurve.append(new CurvePoint(0,1,0));
		inverseCurve.rebuildIndex();
	}
	/**
	 * Merges two curves by taking the average value.
	 * @param input1
	 * @param input2
	 * @param output
	 */
	public static void mergeCurves(TempoCurve input1, TempoCurve input2, TempoCurve output) {
	    CurvePoint point1 = input1.head;
	    CurvePoint point2 = input2.head;
	    CurvePoint s1 = point1;
	    CurvePoint s2 = point2;
	    while (point1!=null || point2!=null) {
	        if (point1==null) {
	            output.append(new CurvePoint(point2.x, point2.y, point2.slope));
	            point2 = point2.next;
	            continue;
	        }
	        if (point2==null) {
	            output.append(new CurvePoint(point1.x, point1.y, point1.slope));
	            point1 = point1.next;
	            continue;
	        }
	        // The merge emits a point at every x where either input has one, and averages both
	        // values and slopes there.
	        double xc = Math.min(point1.x, point2.x);
	        // select the closest segment
	        while (s1.next!=null && s1.next.x <= xc) s1 = s1.next;
	        while (s2.next!=null && s2.next.x <= xc) s2 = s2.next;
	        // using these segments calculate the value
	        double yc = (s1.valueAt(xc) + s2.valueAt(xc))/2;
	        double sc = (s1.slope + s2.slope)/2;
	        CurvePoint point = new CurvePoint(xc, yc, sc);
	        output.append(point);
	        if (point1.x==xc) point1 = point1.next;
	        if (point2.x==xc) point2 = point2.next;
	    }
	}
	/**
	 * Integrates the curve from left to right
	 * @param point the first point of the curve
	 * @param output is the output of the operation
	 */
	private void integrateForward(CurvePoint point, TempoCurve output) {
	    double diff = 0.0;
	    final CurvePoint first = point;
	    while (point!=null) {
	        if (point.next==null) {
	            output.append(new CurvePoint(point.x, point.y, point.slope));
	            break;
	        }
	        // The running value resets to the input at anchors and at the first point; elsewhere
	        // it follows limited slopes.
	        if (point.anchor || point==first) diff = point.y;
	        // continue with the constant segment
	        if (diff > point.y || diff < point.y) {
	            // find the segment that intersects with it
	        	double slopeto = diff > point.y ? -step : step;
	            // This is the distance until a line of slope plus or minus step, starting at diff,
	            // meets the input segment.
	            double diff2 = (point.y - diff)/(slopeto - point.slope);
	            double x2 = point.x + diff2;
	            // The meeting point counts only if it falls inside the current segment; otherwise
	            // the whole segment is a ramp at the limited slope.
	            if (diff2 > 0 && x2 < point.next.x) {
	                // we have an intersection
	                output.append(new CurvePoint(point.x,diff,slopeto));
	                diff = diff + diff2 * slopeto;
	                double slope = clampSlope(point.slope);
	                // the length
	                double length = point.next.x - x2;
	                // the arrow
	                output.append(new CurvePoint(x2, diff, slope));
	                diff = diff + length * slope;
	            } else {
	                // we have no intersection, just put the arrow there
	            	output.append(new CurvePoint(point.x,diff,slopeto));
	                diff = diff + (point.next.x - point.x) * slopeto;
	            }
	        } else {
	            // we have parallel lines
	            double slope = clampSlope(point.slope);
	            output.append(new CurvePoint(point.x, point.y, slope));
	            diff = point.y + (point.next.x - point.x) * slope;
	        }
	        point = point.next;
	    }
	}
	
	/**
	 * Integrates the curve from right to left by mirroring the segments
	 * @param last the last point of the curve
	 * @param output
	 */
	private void integrateBackward(CurvePoint last, TempoCurve output) {
	    double diff = 0;
	    CurvePoint point = last.previous;
	    while (point!=null) {
	        // The curve is mirrored on x so the same slope-limited tracking runs from right to
	        // left; points are prepended to keep ascending x.
	        double nx = -point.next.x;
	        double ny = point.y + (point.next.x - point.x) * point.slope;
	        double mnc = -point.slope;
	        if (point==last.previous || point.next.anchor) diff = ny;
	        if (diff > ny || diff < ny) {
	            // find the segment that intersects the line
	            double slopeto = diff > ny ? -step : step;
	            double diff2 = (ny - diff)/(slopeto - mnc);
	            if (diff2 > 0 && diff2 < point.next.x - point.x) {
	                // we have an intersection
	            	output.prepend(new CurvePoint(-nx - diff2, diff + diff2 * slopeto, -slopeto));
	                diff = diff + diff2 * slopeto;
	                // extract the value of the current slope
	                double slope = clampSlope(mnc);
	                double x2 = nx + diff2;
	                // the length
	                double length = point.next.x - point.x - diff2;
	                // the arrow
	                diff = diff + length * slope;
	                output.prepend(new CurvePoint(-x2 - length, diff, -slope));
	            } else {
	                // we have no intersection, just put the arrow there
	            	output.prepend(new CurvePoint(-nx - (point.next.x - point.x), diff + (point.next.x - point.x) * slopeto, -slopeto));
	                diff = diff + (point.next.x - point.x) * slopeto;
	            }
	        } else {
	            // we have parallel lines
	            double slope = clampSlope(mnc);
	            double length = point.next.x - point.x;
	            output.prepend(new CurvePoint(-nx - length, ny + length * slope, -slope));
	            diff = ny + length * slope;
	        }
	        point = point.previous;
	    }
	    output.append(new CurvePoint(last.x, last.y, last.slope));
	}
	private void buildCurves(TempoCurve input, TempoCurve curve1, TempoCurve curve2) {
	    integrateForward(input.head, curve1);
	    integrateBackward(input.tail, curve2);
	}
	/**
	 * Clamps a slope to upper and lower bound
	 * @param slope
	 * @return the clamped slope
	 */
	private double clampSlope(double slope) {
	    if (slope > step) return step;
	    if (slope < -step) return -step;
	    return slope;
	}
	public void setSourceCurve(TempoCurve curve, double pointsPerBeat) {
	    inputCurve = curve;
	    // setSourceCurve replaces the field default log(1.001): the slope limit becomes
	    // pointsPerBeat / 16.
	    step = pointsPerBeat / 16;
	    lowerCurve.clear();
	    upperCurve.clear();
	    buildCurves(curve, lowerCurve, upperCurve);
	    TempoCurve target = new TempoCurve();
	    mergeCurves(lowerCurve, upperCurve, target);
	    target.rebuildIndex();
	    this.forwardCurve = target;
	}
	public void setConstant(double bpm, int length) {
	    TempoCurve curve = new TempoCurve();
	    curve.append(new CurvePoint(0, bpm, 0));
	    // A length of zero gives a one-point curve, which is constant everywhere.
	    if (length!=0) curve.append(new CurvePoint(length, bpm, 0));
	    curve.rebuildIndex();
	    this.forwardCurve = curve;
	}
	void clearPoints() {
	    pointMap.clear();
	}
	void addPoint(double beat, double onset, double offset) {
	    // A missing onset or offset, meaning zero or less, takes the other value, so each
	    // SlopeRange has both ends set.
	    if (onset <= 0) onset = offset;
	    if (offset <= 0) offset = onset;
	    pointMap.put(beat, new SlopeRange(onset, offset));
	}
	void rebuildInverse() {
	    // rebuild the integral
	    TempoCurve newintegral = new TempoCurve();
	    Map.Entry lastDataPoint = null;
	    for(Object o: pointMap.entrySet()) {
	        Map.Entry e = (Map.Entry) o;
	        CurvePoint p;
	        if (lastDataPoint == null) {
	            double startv = ((SlopeRange)e.getValue()).start;
	            p = new CurvePoint(0, startv, 0);
	        } else {
	            double startv = ((SlopeRange)lastDataPoint.getValue()).end;
	            double endv = ((SlopeRange)e.getValue()).start;
	            double startt = ((Double)lastDataPoint.getKey());
	            // Between two points the line goes from the earlier end value to the later start
	            // value.
	            double slope = (endv - startv) / (((Double)e.getKey()) - startt);
	            p = new CurvePoint(startt, startv, slope);
	        }
	        newintegral.append(p);
	        lastDataPoint = e;
	    }
	    if (lastDataPoint != null) {
	        double startt = ((Double)lastDataPoint.getKey());
	        double startv = ((SlopeRange)lastDataPoint.getValue()).end;
	        // The last value is held flat up to the end of inputCurve, which must already be set
	        // by setSourceCurve.
	        double endt = this.inputCurve.tail.x;
	        newintegral.append(new CurvePoint(startt, startv, 0));
	        newintegral.append(new CurvePoint(endt, startv, 0));
	    } else newintegral.append(new CurvePoint(0, 1, 0));
	    newintegral.rebuildIndex();
	    inverseCurve = newintegral;
	}
	public double ratioAt(double location) {
	    double slope = forwardCurve.valueAt(location);
	    double icurve = inverseCurve.valueAt(location);
	    // The forward curve is stored as a logarithm, hence exp, and it is divided by the inverse
	    // curve's value.
	    return Math.exp(slope)/icurve;
	}
	
	/**
	 * Integrates the ratio of both curves between start and stop
	 * 
	 * @param start
	 * @param stop
	 * @return the integral
	 */
	public long integrate(int start, int stop) {
		// starting point
		long integral = 0;
		CurvePoint c1 = (forwardCurve.segmentAt(start));
		CurvePoint c2 = (inverseCurve.segmentAt(start));
		CurvePoint p1 = c1.next;
		CurvePoint p2 = c2.next ;
		int upto;
		for(double x=start;x<stop;x=upto) {
			// move to relevant points
			while (p1 != null && x >= p1.x) {
				c1 = p1;
				p1 = p1.next;
			}
			// move to the relevant point
			while (p2 != null && x >= p2.x) {
				c2 = p2;
				p2 = p2.next;
			}
			// Capped at stop: past the last points both are null, and an infinite maxx would
			// overflow upto below.
			final double maxx = Math.min(stop, Math.min(p1==null ? Double.POSITIVE_INFINITY : p1.x,
					p2==null ? Double.POSITIVE_INFINITY : p2.x));
			// The step boundary rounds up to the next whole sample, so every sample of one step
			// uses the same pair of segments.
			upto = (int)maxx;
			if (upto<maxx) upto++;
			if (upto>stop) upto = stop;
			final double kc1 = c1.slope;
			final double offsetC1 = c1.x;
			final double valueC1 = c1.y;
			final double kc2 = c2.slope;
			final double offsetC2 = c2.x;
			final double valueC2 = c2.y;
			integral += integrateSegment(offsetC1, valueC1, kc1, offsetC2, valueC2, kc2, x, (int) (upto - x));
		}
		return integral;
	}
	/**
	 * Integrates a segment between x and x+howmuch
	 * 
	 * @param offsetC1 start of the forward segment
	 * @param valueC1 value of the forward segment
	 * @param kc1 slope of the forward segment
	 * @param offsetC2 start of the inverse segment
	 * @param valueC2 value of the inverse segment
	 * @param kc2 slope of the inverse segment
	 * @return the integral
	 */
	private long integrateSegment(double offsetC1, double valueC1, double kc1, double offsetC2, double valueC2, double kc2,
			double x,
			int howmuch) {
		double integral = 0;
		if (kc1 == 0) {
			final double a = Math.exp(valueC1);
			if (kc2 == 0) {
				// 1/(b*x+a)
				return (long)(a/valueC2 * howmuch);
			} else {
				// 1/(valueC2+(x-offsetC2)*kc2)
				double x3 = (x - offsetC2);
				// The sum runs over whole samples, one term per sample, rather than a closed-form
				// integral.
				for(;howmuch>0;howmuch--,x3++) {
					integral += 1/(valueC2 + kc2 * x3);
				}
				return (long)(a * integral);
			}
		} else if (kc2 == 0) {
			// a*exp(kc1 * (x-offsetC1))/b
			double x3 = (x - offsetC1);
			for(;howmuch>0;howmuch--, x3++) {
				integral += Math.exp(valueC1 + kc1 * x3);
			}
			return (long)(integral/valueC2);
		} else {
			double x3 = (x-offsetC1);
			double x4 = (x - offsetC2);
			for(;howmuch>0;howmuch--, x3++,x4++) {
				integral += Math.exp(valueC1 + kc1 * x3) / (valueC2 + kc2 * x4);
			}
			return (long)(integral);
		}
	}
}
