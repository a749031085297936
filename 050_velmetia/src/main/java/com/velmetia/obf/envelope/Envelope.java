package com.velmetia.obf.envelope;

import com.velmetia.obf.graph.Chain;
import com.velmetia.obf.graph.ListCell;

/**
 * Piecewise constant function over a closed range of positions.
 * Each segment holds its start position and its value; the last entry
 * marks the end of the range. Positions and values are stored relative
 * to a position offset and a value offset.
 */
public class Envelope {

    /**
     * The internal chain.
     */
    private Chain segments;
    /**
     * The base position.
     *
     */
    private double offsetX;
    /**
     * The base value.
     */
    private double offsetY;

    /**
     * Uses an unbound(-infinity .. +infinity) time span.
     * @param val the initial value of the envelope
     */
    public Envelope(double val) {
        // Bounds are the largest finite doubles, so positions stay finite; the check below passes
        // because their difference overflows to negative infinity.
        this(-Double.MAX_VALUE, Double.MAX_VALUE, val);
    }

    /**
     * Models an envelope that has the constant value val from startPos
     * up to stopPos.
     * @param startPos the envelopes start x
     * @param stopPos the envelopes stop x
     * @param val the value of the envelope
     * @throws IllegalArgumentException if startPos is greater than stopPos
     */
    public Envelope(double startPos, double stopPos, double val) {
        if (startPos - stopPos > 0) {
            throw new IllegalArgumentException("min (" + startPos + ") must not be greater than max(" + stopPos + ")");
        }
        // The chain holds the segment and a cell marking the end of the range; each Segment keeps
        // its cell in node, which next, previous and endX rely on.
        segments = new Chain();
        Segment el = Segment.create(startPos, val);
        el.node = segments.addFirst(el);
        el = Segment.create(stopPos, 0);
        el.node = segments.addLast(el);
    }

    private Envelope() {
    }

    /**
     * Yields a mirrored function.
     * @param v whether to negate the values.
     * @param h whether to mirror the positions; otherwise they are copied unchanged.
     * @return the new envelope with zero offsets.
     */
    public Envelope mirror(boolean v, boolean h) {
        // Rebuilding from absolute values lets the result use zero offsets.
        Chain list = new Chain();
        Segment el;
        ListCell cell;
        if (h) {
            // Walks backward from the last segment before the end cell; each new segment starts at
            // the negated end of the old one. [0:5, 2:7, end 4] mirrored in position gives [-4:7,
            // -2:5, end 0].
            cell = segments.tailCell().previous();
            while (cell != null) {
                if (v) {
                    el = Segment.create(-getNextX(cell), -getY(cell));
                } else {
                    el = Segment.create(-getNextX(cell), getY(cell));
                }
                el.node = list.addLast(el);
                cell = cell.previous();
            }
            // The negated start becomes the new end cell, with value 0.
            el = Segment.create(-getMin(), 0);
            el.node = list.addLast(el);
        } else {
            // Without position mirroring every cell is copied, the end cell included, so its value
            // is negated too when v is set.
            cell = segments.headCell();
            while (cell != null) {
                if (v) {
                    el = Segment.create(getX(cell), -getY(cell));
                } else {
                    el = Segment.create(getX(cell), getY(cell));
                }
                el.node = list.addLast(el);
                cell = cell.next();
            }
        }
        Envelope cmp = new Envelope();
        cmp.offsetX = 0;
        cmp.offsetY = 0;
        cmp.segments = list;
        return cmp;
    }

    /**
     * Minimum-combines this envelope with one that consists only
     * of one segment.
     * @param x1 the start x
     * @param x2 the end x
     * @param y the value
     * @see #minWith
     */
    public void minWithRange(double x1, double x2, double y) {
        mergeInto(new Envelope(x1, x2, y), false, true);
    }

    /**
     * Maximum-combines this envelope with one that consists only
     * of one segment.
     * @param x1 the start x
     * @param x2 the end x
     * @param y the value
     * @see #minWith
     */
    public void maxWithRange(double x1, double x2, double y) {
        mergeInto(new Envelope(x1, x2, y), true, true);
    }

    /**
     * Assigns another envelope.
     * @param env the envelope whose chain and offsets are taken over
     */
    public void assign(Envelope env) {
        // Both envelopes share the same chain afterwards, so later changes through one show in the
        // other.
        segments = env.segments;
        offsetX = env.offsetX;
        offsetY = env.offsetY;
    }

    /**
     * Sets the value y on the range from intrusiveXFrom to x, replacing the
     * segments inside that range. If the range covers the whole envelope,
     * the envelope is rebuilt with zero offsets.
     * @param intrusiveXFrom the start x
     * @param x the end x
     * @param y the new value
     */
    public void setSegment(double intrusiveXFrom, double x, double y) {
        // node1 is the cell holding the start, or null when the range starts at or before the
        // envelope's start; node2 is the last cell at or before x, or the end cell when x reaches
        // the end.
        ListCell node1 = null, node2;
        // Covering the whole range replaces all cells by one segment and its end cell, stored
        // absolute with zero offsets.
        if (intrusiveXFrom <= getMin()) {
            if (x >= getMax()) {
                segments.clear();
                Segment o1= Segment.create(intrusiveXFrom, y);
                o1.node = segments.addFirst(o1);
                o1 = Segment.create(x, 0);
                o1.node = segments.addLast(o1);
                offsetX = 0;
                offsetY = 0;
                return;
            }
            // Bounds and value are converted to stored coordinates first, since findCell compares
            // stored positions.
            x-=offsetX;
            intrusiveXFrom-=offsetX;
            node2 = findCell(x);
            y-=offsetY;
        } else {
            intrusiveXFrom-=offsetX;
            node1 = findCell(intrusiveXFrom);
            if (x >= getMax()) {
                node2 = segments.tailCell();
                x-=offsetX;
            } else {
                node2 = node1.next();
                x-=offsetX;
                while (((Segment) node2.getInfo()).x <= x) {
                    node2 = node2.next();
                }
                node2 = node2.previous();
            }
            y-=offsetY;
        }

        // When both ends fall into the same segment, that segment is split around the new range
        // instead of removing cells.
        if (node1 == node2) {
            Segment info = (Segment) node2.getInfo();
            double oldx = info.x;
            Segment o1=Segment.create(x, info.y);
            o1.node = segments.insertBefore(o1, info.node);
            if (oldx == intrusiveXFrom) {
                info.y = y;    // overwrite
                return;
            }
            o1 = Segment.create(intrusiveXFrom, y);
            o1.node = segments.insertBefore(o1, info.node);
            return;
        }

        if (node1 == null) {
            Segment o1 = Segment.create(intrusiveXFrom, y);
            node1 = o1.node = segments.addFirst(o1);
        } else {
            final Segment  info = (Segment) node1.getInfo();
            if (info.x == intrusiveXFrom) {
                info.y = y;    // overwrite
            } else {
                Segment o1= Segment.create(intrusiveXFrom, y);
                node1 = o1.node = segments.insertBefore(o1, info.node);
            }
        }

        // The last cell inside the range is moved to x and carries on with its own value beyond
        // the range.
        if (node2 != null) { // but let y default to the last val
            ((Segment) node2.getInfo()).x = x;
        }

        // If the cell before node1 already has value y, node1 joins the removed span so no two
        // adjacent segments share a value.
        if (node1.previous() != null &&
            ((Segment) node1.previous().getInfo()).y == ((Segment) node1.getInfo()).y) {
            node1 = node1.previous();
        }

        // Likewise node2 is removed when it continues with the same value as the cell before it.
        if (node2 != null && node2 != segments.tailCell() &&
            ((Segment) node2.previous().getInfo()).y == ((Segment) node2.getInfo()).y) {
            node2 = node2.next();
        }

        // Removes every cell strictly between node1 and node2.
        ListCell node = node1.next();
        while (node != node2) {
            segments.remove(node);
            node = node.next();
        }
    }

    /**
     * Moves the whole function in value without touching any cell; a stored y of 2 with offsetY 3
     * reads as 5.
     */
    public void shiftY(double v) {
        offsetY += v;
    }

    /**
     * Moves the whole function in position without touching any cell.
     */
    public void shiftX(double v) {
        offsetX += v;
    }

    /**
     * Moves the whole function in value, as {@link #shiftY(double)}.
     */
    public void offset(double v) {
        shiftY(v);
    }

    /**
     * The value at the start of the range (the value of a constant envelope).
     */
    public double getValue() {
        return absoluteY(firstSegment());
    }

    public double getMin() {
        return ((Segment) segments.first()).x + offsetX;
    }

    public double getMax() {
        return ((Segment) segments.last()).x + offsetX;
    }

    public double minValue() {
        return minOver(getMin(), getMax());
    }

    public double maxValue() {
        return maxOver(getMin(), getMax());
    }

    public double valueAt(double x) {
        if (x > getMax() || x < getMin()) {
            throw new IndexOutOfBoundsException();
        }
        return ((Segment) findCell(x - offsetX).getInfo()).y + offsetY;
    }

    public Envelope maxWith(Envelope env) {
        return combine(env, true);
    }

    public Envelope minWith(Envelope env) {
        return combine(env, false);
    }

    public void maxWithInPlace(Envelope env) {
        mergeInto(env, true, false);
    }

    public void minWithInPlace(Envelope env) {
        mergeInto(env, false, false);
    }

    /**
     * Builds the pointwise max(P, Q) or min(P, Q) function of both envelopes.
     * @param env the other function
     * @param chooseMax whether to take the maximum (true) or the minimum (false)
     * @return the result function
     */
    private Envelope combine(Envelope env, boolean chooseMax) {
        // val0 is the neutral value for the chosen operation, used for an envelope before its
        // first cell or past its end cell, so there the other envelope alone decides. For example
        // with chooseMax, this = [0:1, end 4] and env = [2:3, end 6] give [0:1, 2:3, end 6].
        double val0 = (chooseMax ? -Double.MAX_VALUE : Double.MAX_VALUE);
        double val1 = val0, val2 = val0;
        double min1 = getMin();
        double min2 = env.getMin();
        ListCell list1 = segments.headCell();
        ListCell list2 = env.segments.headCell();
        Chain list = new Chain();
        // The result opens with the first cell of whichever envelope starts earlier; a tie takes
        // this envelope.
        if (min1 <= min2) {
            Segment image= Segment.create(getX(list1), val1 = getY(list1));
            image.node = list.addLast(image);
            list1 = list1.next();
        } else {
            Segment image = Segment.create(env.getX(list2), val2 = env.getY(list2));
            image.node = list.addLast(image);
            list2 = list2.next();
        }
        do {
            while (list1 != null && list2 != null) {
                double x;
                if (getX(list1) <= env.getX(list2)) {
                    x = getX(list1);
                    val1 = getY(list1);
                    list1 = list1.next();
                    // Reaching the end cell means this envelope no longer covers later positions,
                    // so its value falls back to the neutral one.
                    if (list1 == null) {
                        val1 = val0;
                    }
                } else {
                    x = env.getX(list2);
                    val2 = env.getY(list2);
                    list2 = list2.next();
                    if (list2 == null) {
                        val2 = val0;
                    }
                }
                double maxVal =
                    (chooseMax ? Math.max(val1, val2) : Math.min(val1, val2));
                // A breakpoint at the position of the last result entry replaces that value
                // instead of adding a zero-width segment, and a breakpoint that leaves the value
                // unchanged adds no entry.
                if (x == ((Segment) list.last()).x) { // overrun
                    ((Segment) list.last()).y = maxVal;
                } else if (maxVal != ((Segment) list.last()).y) {
                    Segment image = Segment.create(x, maxVal);
                    image.node = list.addLast(image);
                }
            }
            // Only one of the two tails can remain; its cells are copied in absolute coordinates.
            while (list1 != null) {
                Segment image = Segment.create(getX(list1), getY(list1));
                image.node = list.addLast(image);
                list1 = list1.next();
            }
            while (list2 != null) {
                if (((Segment) list.last()).x == env.getX(list2)) { // overrun
                    ((Segment) list.last()).y = env.getY(list2);
                } else {
                    Segment image = Segment.create(env.getX(list2), env.getY(list2));
                    image.node = list.addLast(image);
                }
                list2 = list2.next();
            }
            // The result is built from absolute positions and values, hence its offsets are zero.
            Envelope result = new Envelope();
            result.offsetY = 0;
            result.offsetX = 0;
            result.segments = list;
            return result;
        } while (false);
    }

    /**
     * In-place max or min combination with another envelope.
     * @param other the other envelope
     * @param splice whether to take the maximum (true) or the minimum (false)
     * @param forceCut whether the cells of the other envelope may be taken over
     */
    private void mergeInto(Envelope other, boolean splice, boolean forceCut) {
        // With forceCut false the other envelope must stay intact, so spliceCombine copies its
        // cells. Otherwise the envelope with fewer cells is the one whose cells get rebased to the
        // offsets of the other.
        if (!forceCut || segments.size() > other.segments.size())
            spliceCombine(other, splice, forceCut);
        else
            spliceCombineSimple(other, splice);
    }

    /**
     * In-place max or min combination that keeps the offsets of this envelope.
     * @param env the other envelope
     * @param splice whether to take the maximum (true) or the minimum (false)
     * @param forceCut whether the cells of env are moved instead of copied
     */
    private void spliceCombine(Envelope env, boolean splice, boolean forceCut) {
        double val0 = (splice ? -Double.MAX_VALUE : Double.MAX_VALUE);
        double val1 = val0, val2 = val0;
        double smaller1 = getMin();
        double smaller2 = env.getMin();
        double greaterX = getMax();
        double smallerX = env.getMax();
        Chain segs1 = segments;
        Chain segs2 = env.segments;
        ListCell seg1 = segments.headCell();
        ListCell seg2 = env.segments.headCell();
        Chain result = new Chain();

        // This envelope ends before env starts: its end cell becomes a gap segment with the
        // neutral value, and env's cells follow, rebased to this envelope's offsets. With offsetX
        // 3, an env cell at absolute 10 is stored at 7.
        if (greaterX < smaller2) {
            ((Segment) segs1.last()).y = val1 - offsetY;
            while (seg2 != null) {
                ListCell list3 = seg2; seg2 = seg2.next();
                if (forceCut) {
                    segs2.remove(list3);
                    Segment image = (Segment) list3.getInfo();
                    image.y = env.getY(list3) - offsetY;
                    image.x = env.getX(list3) - offsetX;
                    segs1.append(list3);
                } else {
                    Segment image = Segment.create(env.getX(list3) - offsetX,
                                     env.getY(list3) - offsetY);
                    image.node = segs1.addLast(image);
                }
            }
            return;
        } else if (smallerX < smaller1) {
            // env ends before this envelope starts: env's cells come first, and its last cell gets
            // the neutral value to fill the gap up to this envelope's start. Ranges that touch
            // take the overlapping path below.
            while (seg2 != null) {
                ListCell list3 = seg2; seg2 = seg2.next();
                double tempval = (seg2 == null ? val0 : env.getY(list3));
                if (forceCut) {
                    segs2.remove(list3);
                    Segment image = (Segment) list3.getInfo();
                    image.y = tempval - offsetY;
                    image.x = env.getX(list3) - offsetX;
                    result.append(list3);
                } else {
                    Segment image = Segment.create(env.getX(list3) - offsetX,
                                     tempval - offsetY);
                    image.node = result.addLast(image);
                }
            }
            result.splice(segs1);
            this.segments = result;
            return;
        }

        boolean x2WithinX1 = false;
        boolean stopWithA2 = false;

        if (smaller1 <= smaller2) {
            // Picks the shorter walk: forward from the head when smaller2 lies nearer to this
            // envelope's start, otherwise backward from the tail. This covering 0..100 and env
            // starting at 10 walk forward. Either way result afterwards holds this envelope's
            // cells before smaller2.
            if (Math.abs(smaller1 - smaller2) < Math.abs(greaterX - smaller2)) {
                // then simply remove points forward to smaller2 in A,
                // consider the curve to be an arbitrary new A'
                ListCell seg1b = seg1;
                seg1 = seg1.next();
                getY(seg1b);
                segs1.remove(seg1b);
                result.append(seg1b);

                ListCell stopSeg = segs1.tailCell();
                while (seg1 != stopSeg) {
                    x2WithinX1 = getX(seg1) < smaller2;
                    if (!x2WithinX1) {
                        break;
                    }
                    seg1b = seg1;
                    seg1 = seg1.next();
                    segs1.remove(seg1b);
                    result.append(seg1b);
                }
                val1 = (seg1 != null
                    ? getY(result.tailCell())
                    : val0);
            } else {
                // take over all cells and move those from smaller2 on back
                result.splice(segs1);
                ListCell seg1b = result.tailCell();
                ListCell list3 = seg1b, seg1c = seg1b.previous();
                result.remove(seg1b);
                segs1.attach(seg1b);
                seg1b = result.headCell();

                while (seg1c != seg1b) {
                    x2WithinX1 = getX(seg1c) >= smaller2;
                    if (!x2WithinX1) {
                        break;
                    }
                    list3 = seg1c;
                    seg1c = seg1c.previous();
                    result.remove(list3);
                    segs1.attach(list3);
                }

                seg1 = list3;
                val1 = getY(result.tailCell());
            }
        } else {
            // env starts first: its first cell opens the result, rebased to this envelope's
            // offsets, while val2 keeps the absolute value.
            Segment image = Segment.create(env.getX(seg2) - offsetX,
                             (val2 = env.getY(seg2)) - offsetY);
            image.node = result.addLast(image);
            seg2 = seg2.next();
        }

        do {
            while (seg1 != null && seg2 != null) {
                double x;
                // Cells of this envelope share the result's offsets, so they move over without
                // rebasing and are dropped when they leave the value unchanged.
                if (getX(seg1) <= env.getX(seg2)) {
                    val1 = getY(seg1);
                    ListCell list3 = seg1;
                    seg1 = seg1.next();
                    if (seg1 == null) {
                        val1 = val0;
                    }
                    double tempval = (splice ? Math.max(val1, val2) : Math.min(val1, val2));
                    segs1.remove(list3);
                    if (((Segment) result.last()).y != tempval - offsetY) {
                        ((Segment) list3.getInfo()).y = tempval - offsetY;
                        result.append(list3);
                    }
                    continue;
                } else {
                    x = env.getX(seg2);
                    val2 = env.getY(seg2);
                    ListCell list3 = seg2;
                    seg2 = seg2.next();
                    if (seg2 == null) {
                        val2 = val0;
                    }
                    double tempval = (splice ? Math.max(val1, val2) : Math.min(val1, val2));
                    if (((Segment) result.last()).x == x - offsetX) { // overrun
                        ((Segment) result.last()).y = tempval - offsetY;
                    } else if (((Segment) result.last()).y != tempval - offsetY) {
                        // Only with forceCut are env's cells moved out of its chain; otherwise env
                        // stays untouched and a copy is added.
                        if (forceCut) {
                            env.segments.remove(list3);
                            Segment image = (Segment) list3.getInfo();
                            image.y = tempval - offsetY;
                            image.x = x - offsetX;
                            result.append(list3);
                        } else {
                            Segment image =
                                Segment.create(x - offsetX, tempval - offsetY);
                            image.node = result.addLast(image);
                        }
                    }
                }
            }
            // Remaining cells of this envelope are taken over as they are, since they need no
            // rebasing.
            if (seg1 != null) { // env at edge(constant value)
                result.splice(segs1);
                stopWithA2 = false;
            }
            break;
        } while (false);

        // append the rest of env, overwriting a segment at the same position
        do {
            if (stopWithA2) {
                if (x2WithinX1) {
                    ((Segment) result.last()).y =
                        env.getY(seg2) - offsetY;
                    seg2 = seg2.next();
                } else {
                    ListCell list3 = seg2;
                    seg2 = seg2.next();
                    if (forceCut) {
                        env.segments.remove(list3);
                        Segment image=(Segment) list3.getInfo();
                        image.y = env.getY(list3) - offsetY;
                        image.x = env.getX(list3) - offsetX;
                        result.append(list3);
                    } else {
                        Segment image = Segment.create(env.getX(list3) - offsetX,
                                         env.getY(list3) - offsetY);
                        image.node = result.addLast(image);
                    }
                }
                stopWithA2 = false;
                continue;
            } else if (seg2 != null) {
                x2WithinX1 = ((Segment) result.last()).x ==
                             (env.getX(seg2) - offsetX);
                stopWithA2 = true;
                continue;
            }
            break;
        } while (true);
        // The result keeps this envelope's offsets, so offsetX and offsetY stay unchanged.
        this.segments = result;
    }

    private double getY(ListCell listCell) {
        return ((Segment) listCell.getInfo()).y + offsetY;
    }

    private double getX(ListCell listCell) {
        return ((Segment) listCell.getInfo()).x + offsetX;
    }

    /**
     * Throws for the end cell, which has no following cell.
     */
    private double getNextX(ListCell listCell) {
        if (listCell.next() == null) {
            throw new IllegalArgumentException("Cell is unbound!");
        }
        return ((Segment) listCell.next().getInfo()).x + offsetX;
    }

    /**
     * In-place max or min combination that moves the cells of this envelope
     * and takes over the offsets of env.
     * @param env the other envelope
     * @param splice whether to take the maximum (true) or the minimum (false)
     */
    private void spliceCombineSimple(Envelope env, boolean splice) {
        // The roles of spliceCombine are swapped here: the result is stored relative to env's
        // offsets, every cell of this envelope is moved and rebased, and env's chain is altered as
        // cells leave it.
        double val0 = (splice ? -Double.MAX_VALUE : Double.MAX_VALUE);
        double val1 = val0, val2 = val0;
        double smaller1 = getMin();
        double smaller2 = env.getMin();
        double greaterX = getMax();
        double smallerX = env.getMax();
        Chain segs1 = segments;
        Chain segs2 = env.segments;
        ListCell seg1 = segs1.headCell();
        ListCell seg2 = segs2.headCell();
        Chain result = new Chain();

        // This envelope ends before env starts: its cells are rebased in place and its end cell
        // gets the neutral value for the gap before env.
        if (greaterX < smaller2) {
            while (seg1 != null) {
                ListCell list3 = seg1; seg1 = seg1.next();
                double tempval = (seg1 == null ? val0 : getY(list3));
                Segment image= (Segment) list3.getInfo();
                image.y =
                    tempval - env.offsetY;
                image.x =
                    getX(list3) - env.offsetX;
            }
            segs1.splice(segs2);
            // Offsets are taken over from env together with the rebased cells, so absolute
            // positions and values are kept.
            offsetY = env.offsetY;
            offsetX = env.offsetX;
            return;
        } else if (smallerX < smaller1) {
            // env ends first: its end cell becomes a gap with the neutral value and this
            // envelope's cells follow, rebased to env's offsets.
            result.splice(segs2);
            ((Segment) result.last()).y = val0 - env.offsetY;
            while (seg1 != null) {
                ListCell list3 = seg1; seg1 = seg1.next();
                Segment image= (Segment) list3.getInfo();
                image.y = getY(list3) - env.offsetY;
                image.x = getX(list3) - env.offsetX;
                result.append(list3);
            }
            segments = result;
            offsetY = env.offsetY;
            offsetX = env.offsetX;
            return;
        }

        boolean x2WithinX1 = false;
        boolean stopWithA2 = false;

        if (smaller2 <= smaller1) {
            // Same choice of the shorter walk as in spliceCombine, here over env's cells up to
            // smaller1.
            if (Math.abs(smaller1 - smaller2) < Math.abs(smallerX - smaller1)) {
                // then simply remove points forward to smaller1 in env,
                // consider the curve to be an arbitrary new A'
                ListCell seg2b = seg2;
                seg2 = seg2.next();
                env.getY(seg2b);
                segs2.remove(seg2b);
                result.append(seg2b);

                ListCell stopSeg = segs2.tailCell();
                while (seg2 != stopSeg) {
                    x2WithinX1 = env.getX(seg2) < smaller1;
                    if (!x2WithinX1) {
                        break;
                    }
                    seg2b = seg2;
                    seg2 = seg2.next();
                    segs2.remove(seg2b);
                    result.append(seg2b);
                }
                val2 = (seg2 != null
                    ? env.getY(result.tailCell())
                    : val0);
            } else {
                // take over all cells of env and move those from smaller1 on back
                result.splice(segs2);
                ListCell seg2b = result.tailCell();
                ListCell list3 = seg2b, seg2c = seg2b.previous();
                result.remove(seg2b);
                segs2.attach(seg2b);
                seg2b = result.headCell();
                while (seg2c != seg2b) {
                    x2WithinX1 = env.getX(seg2c) >= smaller1;
                    if (!x2WithinX1) {
                        break;
                    }
                    list3 = seg2c;
                    seg2c = seg2c.previous();
                    result.remove(list3);
                    segs2.attach(list3);
                }
                seg2 = list3;

                val2 = env.getY(result.tailCell());
            }
        } else {
            Segment image = Segment.create(getX(seg1) - env.offsetX,
                             (val1 = getY(seg1)) - env.offsetY);
            image.node = result.addLast(image);
            seg1 = seg1.next();
        }

        do {
            while (seg1 != null && seg2 != null) {
                double x;
                // env's cells already share the result's offsets and move without rebasing; on
                // equal positions env's cell goes first.
                if (env.getX(seg2) <= getX(seg1)) {
                    val2 = env.getY(seg2);
                    ListCell list3 = seg2;
                    seg2 = seg2.next();
                    if (seg2 == null) {
                        val2 = val0;
                    }
                    double tempval = (splice ? Math.max(val1, val2) : Math.min(val1, val2));
                    segs2.remove(list3);
                    if (((Segment) result.last()).y != tempval - env.offsetY) {
                        ((Segment) list3.getInfo()).y = tempval - env.offsetY;
                        result.append(list3);
                    }
                    continue;
                } else {
                    x = getX(seg1);
                    val1 = getY(seg1);
                    ListCell list3 = seg1;
                    seg1 = seg1.next();
                    if (seg1 == null) {
                        val1 = val0;
                    }
                    double tempval = (splice ? Math.max(val1, val2) : Math.min(val1, val2));
                    if (((Segment) result.last()).x == x - env.offsetX) { // overrun
                        ((Segment) result.last()).y = tempval - env.offsetY;
                    } else if (((Segment) result.last()).y != tempval - env.offsetY) {
                        Segment image= (Segment) list3.getInfo();
                        image.y =
                            tempval - env.offsetY;
                        image.x = x - env.offsetX;
                        result.append(list3);
                    }
                }
            }
            if (seg2 != null) { // env at edge(constant value)
                result.splice(segs2);
                stopWithA2 = false;
            }
            break;
        } while (false);

        // append the rest of this envelope, overwriting a segment at the same position
        do {
            if (stopWithA2) {
                if (x2WithinX1) {
                    ((Segment) result.last()).y =
                        getY(seg1) - env.offsetY;
                    seg1 = seg1.next();
                } else {
                    ListCell list3 = seg1;
                    seg1 = seg1.next();
                    Segment image = (Segment) list3.getInfo();
                    image.y = getY(list3) - env.offsetY;
                    image.x = getX(list3) - env.offsetX;
                    result.append(list3);
                }
                stopWithA2 = false;
                continue;
            } else if (seg1 != null) {
                x2WithinX1 = ((Segment) result.last()).x ==
                             (getX(seg1) - env.offsetX);
                stopWithA2 = true;
                continue;
            }
            break;
        } while (true);
        // Offsets are set only now, after every cell has been rebased with env's offsets.
        segments = result;
        offsetY = env.offsetY;
        offsetX = env.offsetX;
    }

    /**
     * v is a stored position. Returns null outside the range, the end cell at the end, else the
     * last cell starting at or before v: with cells at 0, 2 and end 5, v = 4.9 gives the cell at 2
     * and v = 5 the end cell.
     */
    private final ListCell findCell(double v) {
        ListCell e1 = segments.headCell();
        double d1 = ((Segment) e1.getInfo()).x;
        double d2 = ((Segment) segments.last()).x;
        if ((v < d1) || (v > d2)) {
            return null;
        }
        if (v == d2) {
            return segments.tailCell();
        }
        ListCell next = e1.next();
        d2 = ((Segment) next.getInfo()).x;
        for (; v >= d2; next = next.next(), d2 = ((Segment) next.getInfo()).x) {
            e1 = next;
        }
        return e1;
    }

    public double absoluteY(Segment segment) {
        return offsetY + segment.y;
    }

    public double absoluteX(Segment segment) {
        return offsetX + segment.x;
    }

    /**
     * v is absolute. Outside the range findCell yields null, and the call on it throws a
     * NullPointerException.
     */
    public Segment segmentAt(double v) {
        return (Segment) findCell(v - offsetX).getInfo();
    }

    /**
     * A segment ends where the next cell starts; the end cell has none.
     */
    public double endX(Segment segment) {
        if (segment.node.next() == null) {
            throw new IllegalArgumentException("Segment is unbound!");
        }
        return ((Segment) segment.node.next().getInfo()).x + offsetX;
    }

    /**
     * null only for an empty chain.
     */
    public Segment firstSegment() {
        ListCell l = segments.headCell();
        return l != null ? (Segment) l.getInfo() : null;
    }

    /**
     * The segment right before the end cell.
     */
    public Segment lastSegment() {
        return (Segment) segments.tailCell().previous().getInfo();
    }

    /**
     * Returns the segment at the lower position, null for the first one.
     */
    public Segment nextSegment(Segment s) {
        return s.node.previous() != null ?
               (Segment) s.node.previous().getInfo() : null;
    }

    /**
     * Returns the segment at the higher position, or null once that would be the end cell, so
     * walks stop at the last real segment.
     */
    public Segment previousSegment(Segment s) {
        return s.node.next() != segments.tailCell() ?
               (Segment) s.node.next().getInfo() : null;
    }

    /**
     * Empty or reversed ranges give Double.MAX_VALUE, ranges without overlap -Double.MAX_VALUE.
     * For [0:1, 2:5, 4:3, end 6], maxOver(3, 5) visits the segments at 2 and 4 and returns 5.
     */
    public double maxOver(double valueFrom, double valueTo) {
        double d1 = getMin(), d2 = getMax();
        double v1 = valueFrom, v2 = valueTo;
        if (d2 <= d1 || v2 <= v1) {
            return Double.MAX_VALUE;
        }

        Segment e1;
        double halfmax = -Double.MAX_VALUE;
        double start = Math.max(d1, v1);
        d2 = Math.min(d2, v2);

        if (start >= d2) {
            return -Double.MAX_VALUE;
        }

        // A query starting at or before the envelope begins at its first segment.
        if (d1 == v1) {
            e1 = firstSegment();
        } else if (d1 < v1) {
            e1 = segmentAt(start);
        } else {
            e1 = firstSegment();
        }
        v1 = start;

        do {
            // Stops once the next segment starts at or after the clipped end, or at the end cell.
            if (!(v1 < d2) || e1 == segments.last()) {
                break;
            }
            halfmax = Math.max(halfmax, absoluteY(e1));
            v1 = endX(e1);
            e1 = previousSegment(e1);
        } while (true);
        // e1 could be at the ending segment

        return halfmax;
    }

    /**
     * Both empty input and no overlap give Double.MAX_VALUE.
     */
    public double minOver(double valueFrom, double valueTo) {
        double d1 = getMin(), d2 = getMax();
        double v1 = valueFrom, v2 = valueTo;
        if (d2 <= d1 || v2 <= v1) {
            return Double.MAX_VALUE;
        }

        Segment e1;
        double min = Double.MAX_VALUE;
        double start = Math.max(d1, v1);
        d2 = Math.min(d2, v2);

        if (start >= d2) {
            return Double.MAX_VALUE;
        }

        if (d1 == v1) {
            e1 = firstSegment();
        } else if (d1 < v1) {
            e1 = segmentAt(start);
        } else {
            e1 = firstSegment();
        }
        v1 = start;

        do {
            if (!(v1 < d2) || e1 == segments.last()) {
                break;
            }
            min = Math.min(min, absoluteY(e1));
            v1 = endX(e1);
            e1 = previousSegment(e1);
        } while (true);
        // e1 could be at the ending segment

        return min;
    }

    /**
     * Smallest difference env - this over the range both envelopes cover.
     * @param env the other env
     * @return the smallest difference, or Double.MAX_VALUE if the ranges do not overlap
     */
    public double minGap(Envelope env) {
        // Example: this [0:1, end 4] and env [2:3, end 6] overlap on 2..4 and give 3 - 1 = 2.
        double min1 = getMin(), min2 = env.getMin();
        double max1 = getMax(), max2 = env.getMax();
        if (max1 <= min1 || max2 <= min2) {
            return Double.MAX_VALUE;
        }

        Segment seg1, seg2;
        double gap = Double.MAX_VALUE;
        double pos = Math.max(min1, min2);
        double end = Math.min(max1, max2);
        if (pos >= end) {
            return Double.MAX_VALUE;
        }

        if (min1 == min2) {
            seg1 = firstSegment();
            seg2 = env.firstSegment();
        } else if (min1 < min2) {
            seg2 = env.firstSegment();
            seg1 = segmentAt(pos);
        } else {
            seg1 = firstSegment();
            seg2 = env.segmentAt(pos);
        }
        do {
            if (!(pos < end)) {
                break;
            }

            gap = Math.min(gap, env.absoluteY(seg2) - absoluteY(seg1));

            // Advances whichever segment ends first; on a tie this envelope's segment advances.
            if (env.endX(seg2) < endX(seg1)) {
                pos = env.endX(seg2);
                seg2 = env.previousSegment(seg2);
            } else {
                pos = endX(seg1);
                seg1 = previousSegment(seg1);
            }
        } while (true);
        return gap;
    }

    /**
     * One line per segment in absolute coordinates, as start -> end : value.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(segments.size() * 20); // crude
        Segment seg = (Segment) segments.first();
        for (; seg != null; seg = previousSegment(seg))  {
            buf.append(absoluteX(seg)).append(" -> ").append(endX(seg))
            .append(" : ").append(absoluteY(seg)).append('\n');
        }
        return buf.toString();
    }

    /**
     * Shifts the segment positions: the first segment and every segment whose value
     * rises (rising) or does not rise (!rising) against the preceding one move by
     * -startValue, all other segments and the end of the range by +stopValue.
     * Segments overtaken by a follower are merged into it, and afterwards neighbouring
     * segments with equal values are merged.
     * @param startValue the shift subtracted from the matching segments
     * @param stopValue the shift added to the other segments and the end
     * @param rising the gradient that selects the segments shifted by startValue
     */
    public void shiftRange(double startValue, double stopValue, boolean rising) {
        // Positions are shifted in stored coordinates; offsets stay. Example: [0:1, 2:3, 5:2, end
        // 8] with startValue 1, stopValue 1 and rising true becomes [-1:1, 1:3, 6:2, end 9],
        // widening the segment with value 3 from 2..5 to 1..6.
        Segment lastSegment = firstSegment();
        lastSegment.x-=startValue;
        Segment currentSegment = lastSegment;
        lastSegment = lastSegment.previous();
        while (lastSegment != null) {
            // push segments with matching gradient
            if (rising == (lastSegment.y > currentSegment.y)) {
                lastSegment.x-=startValue;
            } else {
                lastSegment.x += stopValue;
            }
            currentSegment = lastSegment;
            lastSegment = lastSegment.previous();
        }
        ((Segment) segments.last()).x += stopValue;

        // drop segments that do not lie behind their predecessor
        ListCell seg2 = segments.headCell();
        // A cell that does not lie strictly after the kept predecessor is removed, and the
        // predecessor takes over its value.
        Segment l = (Segment) seg2.getInfo();
        int s1 = segments.size();
        seg2 = seg2.next();
        int s2;
        while (true) {
            if (seg2 == null) {
                // s2 receives the original size, so the check below detects whether any cell was
                // dropped.
                s2 = s1;
                break;
            }
            Segment m = (Segment) seg2.getInfo();
            s2 = m.x < l.x ? -1 : m.x == l.x ? 0 : 1;
            if (s2 > 0) {
                l = m;
            } else {
                l.y = m.y;
                segments.remove(seg2);
            }
            seg2 = seg2.next();
        }
        // Shifting changes no values, so new equal neighbours can only come from dropped cells;
        // with none dropped the merge is skipped.
        if (s2 == segments.size()) {
            return;
        }
        // merge neighbouring segments with equal values
        l = (Segment) (seg2 = segments.headCell()).getInfo();
        seg2 = seg2.next();
        while (true) {
            if (seg2 == null || seg2 == segments.tailCell()) {
                break;
            }
            Segment m = (Segment) seg2.getInfo();
            if (m.y == l.y) {
                segments.remove(seg2);
            } else {
                l = m;
            }
            seg2 = seg2.next();
        }
    }

    /**
     * Segment data structure.
     */
    public static class Segment {

        /**
         * The x position.
         */
        double x;
        /**
         * The value.
         */
        double y;
        /**
         * The chain cell holding this segment.
         */
        ListCell node;

        static final Segment create(double x, double y) {
            return new Segment(x, y);
        }

        /**
         * x and y are relative to the owning envelope's offsets; absoluteX and absoluteY add them.
         */
        Segment(double position, double value) {
            this.x = position;
            y = value;
        }

        /**
         * Returns the _previous_ image.
         */
        public final Segment next() {
            // Returns the segment at the lower position, or null for the first.
            return node.previous() != null ? (Segment) node.previous().getInfo() : null;
        }

        /**
         * Returns the _next_ image.
         */
        public final Segment previous() {
            // Returns the segment at the higher position, or null when that cell is the end cell
            // or this is the end cell.
            return node.next() != null
                   && node.next().next() != null ?
                   (Segment) node.next().getInfo() : null;
        }

    }

}
