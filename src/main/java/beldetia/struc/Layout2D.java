package beldetia.struc;

import java.util.Arrays;

/**
 * 2D coordinate generation for {@link MoleculeGraph}: ring systems are built
 * from regular polygons (bond length {@link MolBond#CCLENGTH}; bridged ones
 * evened out by stress majorization), chains grow outward from them as
 * zigzags with 120 degree angles (straight at triple bonds and cumulated
 * double bonds), substituents point out of the rings, double bonds keep their
 * cis/trans state, and crowded atoms are moved apart by flipping chain bonds.
 * Fragments are placed side by side.
 */
final class Layout2D {
    private static final double LEN = MolBond.CCLENGTH;

    private final MoleculeGraph g;
    private final int[][] ct;
    private final int n;
    private final double[] x, y;
    private final boolean[] placed, fix;
    /** Side of the next zigzag turn of each atom. */
    private final int[] turn;
    /** Ring system of each atom, -1 for acyclic atoms. */
    private final int[] sys;
    /** Atoms of each ring system, in the order they are built. */
    private int[][] sysAtoms;
    /** Template coordinates of the ring atoms. */
    private final double[] rx, ry;
    /** Wanted cis/trans state of each bond with its two reference ligands. */
    private final int[] ctWant, ctRef1, ctRef2;
    /**
     * put queues each atom at most once, so n slots suffice.
     */
    private final int[] queue;
    private int qt;

    private Layout2D(MoleculeGraph g) {
        this.g = g;
        ct = g.getCtab();
        n = ct.length;
        x = new double[n];
        y = new double[n];
        placed = new boolean[n];
        fix = new boolean[n];
        turn = new int[n];
        // The values 1 and -1 pick the side of the next 120 degree turn; expand flips them along a
        // chain into a zigzag.
        Arrays.fill(turn, 1);
        sys = new int[n];
        rx = new double[n];
        ry = new double[n];
        ctWant = new int[g.getBondCount()];
        ctRef1 = new int[ctWant.length];
        ctRef2 = new int[ctWant.length];
        queue = new int[n];
    }

    /**
     * Lays out the graph.
     * @param g the graph
     * @param fixed indexes of atoms that keep their coordinates, or null
     */
    static void layout(MoleculeGraph g, int[] fixed) {
        if (g.getAtomCount() > 0) {
            new Layout2D(g).run(fixed);
        }
    }

    private void run(int[] fixed) {
        double offset = 0;
        if (fixed != null) {
            // New fragments start two bond lengths right of the rightmost fixed atom; with no
            // index in range, max(-MAX_VALUE, 0) gives 0.
            offset = -Double.MAX_VALUE;
            for (int f : fixed) {
                if (f >= 0 && f < n) {
                    fix[f] = true;
                    x[f] = g.getAtom(f).getX();
                    y[f] = g.getAtom(f).getY();
                    offset = Math.max(offset, x[f] + 2 * LEN);
                }
            }
            offset = Math.max(offset, 0);
        }
        // Ring systems must come first: findStereo reads sys to skip double bonds inside one ring
        // system.
        findRingSystems();
        findStereo();
        int[] comp = new int[n];
        for (int s = 0; s < n; ++s) {
            if (comp[s] != 0) {
                continue;
            }
            // Component ids are s + 1, so 0 still means unvisited; atoms below s belong to earlier
            // fragments.
            int[] atoms = new int[component(s, -1, comp, s + 1)];
            boolean anyFixed = false;
            for (int i = s, k = 0; i < n; ++i) {
                if (comp[i] == s + 1) {
                    atoms[k++] = i;
                    anyFixed |= fix[i];
                }
            }
            qt = 0;
            if (anyFixed) {
                seedFixed(atoms);
            } else {
                seed(atoms);
            }
            // Breadth first growth: expand places the free neighbours of each queued atom, and put
            // appends them.
            for (int qh = 0; qh < qt; ++qh) {
                expand(queue[qh]);
            }
            untangle(atoms);
            double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE;
            for (int a : atoms) {
                minx = Math.min(minx, x[a]);
                maxx = Math.max(maxx, x[a]);
                miny = Math.min(miny, y[a]);
            }
            for (int a : atoms) {
                if (!fix[a]) {
                    // Fragments with fixed atoms keep absolute coordinates; free ones start at
                    // offset with their lowest atom on y = 0. Fixed atoms are never written.
                    g.getAtom(a).setXYZ(x[a] + (anyFixed ? 0 : offset - minx), y[a] - (anyFixed ? 0 : miny), 0);
                }
            }
            if (!anyFixed) {
                // The next free fragment starts two bond lengths right of this one.
                offset += (maxx - minx) + 2 * LEN;
            }
        }
    }

    /**
     * Marks the atoms reachable from an atom without passing another.
     * @return the number of atoms marked
     */
    private int component(int s, int block, int[] mark, int id) {
        // A fresh id per call avoids clearing mark; block -1 blocks nothing. The count includes s.
        int[] q = new int[n];
        int t = 0;
        q[t++] = s;
        mark[s] = id;
        for (int h = 0; h < t; ++h) {
            for (int b : ct[q[h]]) {
                if (b != block && mark[b] != id) {
                    mark[b] = id;
                    q[t++] = b;
                }
            }
        }
        return t;
    }

    // ------------------------------------------------------------ ring systems

    /**
     * Joins the rings sharing atoms into ring systems and builds each from
     * regular polygons: the ring sharing most atoms first, then rings fused
     * on placed bonds (or spiro on a placed atom), the free atoms of a ring on
     * an arc of equal chords between its placed atoms.
     */
    private void findRingSystems() {
        int[][] rings = g.getSSSR();
        int nr = rings.length;
        int[] root = new int[nr];
        int[] owner = new int[n];
        int[] shared = new int[n];
        Arrays.fill(owner, -1);
        for (int r = 0; r < nr; ++r) {
            root[r] = r;
            for (int a : rings[r]) {
                // Union-find joins rings sharing an atom; shared flags atoms in more than one
                // ring.
                if (owner[a] >= 0) {
                    shared[a] = 1;
                    int p = find(root, owner[a]), q = find(root, r);
                    // The root is always the lower ring index, so a root's sysOf is set before any
                    // of its rings reads it.
                    root[Math.max(p, q)] = Math.min(p, q);
                } else {
                    owner[a] = r;
                }
            }
        }
        Arrays.fill(sys, -1);
        int[] sysOf = new int[nr];
        int ns = 0;
        for (int r = 0; r < nr; ++r) {
            sysOf[r] = find(root, r) == r ? ns++ : sysOf[find(root, r)];
        }
        sysAtoms = new int[ns][];
        boolean[] done = new boolean[n];
        for (int s = 0; s < ns; ++s) {
            boolean bridged = false;
            int[] order = new int[n];
            int cnt = 0;
            boolean[] rdone = new boolean[nr];
            while (true) {
                int best = -1, bestc = -1;
                for (int r = 0; r < nr; ++r) {
                    if (sysOf[r] != s || rdone[r]) {
                        continue;
                    }
                    // Score: each placed atom weighs 4n, more than the other terms can add up to,
                    // so a ring touching the built part is always taken next. Then atoms shared
                    // with other rings count 2 each, and six-rings get a bonus of 1.
                    int c = rings[r].length == 6 ? 1 : 0;
                    for (int a : rings[r]) {
                        c += done[a] ? 4 * n : 2 * shared[a];
                    }
                    if (c > bestc) {
                        best = r;
                        bestc = c;
                    }
                }
                if (best < 0) {
                    break;
                }
                rdone[best] = true;
                int[] ring = rings[best];
                int k = ring.length, p = 0, at = -1;
                for (int j = 0; j < k; ++j) {
                    if (done[ring[j]]) {
                        ++p;
                        at = j;
                    }
                }
                if (p == 0 || p == 1) {
                    // first ring around the origin, or spiro ring on a placed atom
                    double rad = LEN / (2 * Math.sin(Math.PI / k)), cx = 0, cy = 0, a0 = Math.PI / 2 + (k % 4 == 0 ? Math.PI / k : 0);
                    if (p == 1) {
                        // Spiro: the centre goes one radius from the shared atom away from its
                        // placed neighbours, and a0 points back so position 0 lands on the shared
                        // atom again.
                        double[] d = away(ring[at], done, -1);
                        cx = rx[ring[at]] + d[0] * rad;
                        cy = ry[ring[at]] + d[1] * rad;
                        a0 = Math.atan2(-d[1], -d[0]);
                    }
                    for (int j = 0; j < k; ++j) {
                        int a = ring[(Math.max(at, 0) + j) % k];
                        rx[a] = cx + rad * Math.cos(a0 + j * 2 * Math.PI / k);
                        ry[a] = cy + rad * Math.sin(a0 + j * 2 * Math.PI / k);
                    }
                } else {
                    for (int j = 0; j < k; ++j) {
                        if (done[ring[j]] && !done[ring[(j + 1) % k]]) {
                            // A run of free atoms up to the next placed atom, wrapping round; p >=
                            // 2 makes the loop end.
                            int e = j + 1;
                            while (!done[ring[e % k]]) {
                                ++e;
                            }
                            bridged |= arc(ring, j, e, done);
                        }
                    }
                }
                for (int a : ring) {
                    if (!done[a]) {
                        done[a] = true;
                        sys[a] = s;
                        order[cnt++] = a;
                    }
                }
            }
            sysAtoms[s] = Arrays.copyOf(order, cnt);
            if (bridged) {
                // Only systems with an arc bent inward or laid straight are relaxed; plain fused
                // polygons keep their template.
                relax(sysAtoms[s]);
            }
        }
    }

    /**
     * Evens out a bridged ring system by stress majorization on the
     * topological distances inside it, starting from its template.
     */
    private void relax(int[] at) {
        int m = at.length;
        int[] loc = new int[n];
        Arrays.fill(loc, -1);
        for (int i = 0; i < m; ++i) {
            loc[at[i]] = i;
        }
        int[][] d = new int[m][m];
        for (int s = 0; s < m; ++s) {
            Arrays.fill(d[s], -1);
            int[] q = new int[m];
            int t = 0;
            q[t++] = s;
            d[s][s] = 0;
            for (int h = 0; h < t; ++h) {
                for (int w : ct[at[q[h]]]) {
                    if (loc[w] >= 0 && d[s][loc[w]] < 0) {
                        d[s][loc[w]] = d[s][q[h]] + 1;
                        q[t++] = loc[w];
                    }
                }
            }
        }
        for (int it = 0; it < 200; ++it) {
            for (int k = 0; k < m; ++k) {
                double sx = 0, sy = 0, sw = 0;
                for (int l = 0; l < m; ++l) {
                    if (l == k) {
                        continue;
                    }
                    // Target lengths: one bond LEN, two bonds LEN sqrt 3 (a 120 degree angle),
                    // else (0.85 d + 0.3) LEN, e.g. 2.85 LEN for d = 3. Weights 1 / target squared
                    // let near pairs dominate.
                    double dij = LEN * (d[k][l] == 1 ? 1 : d[k][l] == 2 ? Math.sqrt(3) : d[k][l] * 0.85 + 0.3);
                    double w = 1 / (dij * dij), dx = rx[at[k]] - rx[at[l]], dy = ry[at[k]] - ry[at[l]];
                    double dist = Math.hypot(dx, dy);
                    // Coincident atoms get a small offset that differs by pair, so a direction
                    // exists.
                    if (dist < 1e-9) {
                        dx = 1e-3 * (k - l);
                        dy = 1e-3;
                        dist = Math.hypot(dx, dy);
                    }
                    sx += w * (rx[at[l]] + dij * dx / dist);
                    sy += w * (ry[at[l]] + dij * dy / dist);
                    sw += w;
                }
                // Updated in place, so later atoms of the same sweep see the new positions; 200
                // sweeps, no convergence test.
                rx[at[k]] = sx / sw;
                ry[at[k]] = sy / sw;
            }
        }
    }

    private static int find(int[] root, int r) {
        while (root[r] != r) {
            r = root[r];
        }
        return r;
    }

    /**
     * Gives the unit vector from the mean of the placed template neighbours
     * of an atom (and of a second atom) to the atom (or the middle of both).
     */
    private double[] away(int a, boolean[] done, int b) {
        double sx = 0, sy = 0;
        int c = 0;
        for (int v : b < 0 ? new int[] {a} : new int[] {a, b}) {
            for (int w : ct[v]) {
                if (done[w] && sys[w] == sys[a] && w != a && w != b) {
                    sx += rx[w];
                    sy += ry[w];
                    ++c;
                }
            }
        }
        double mx = b < 0 ? rx[a] : (rx[a] + rx[b]) / 2, my = b < 0 ? ry[a] : (ry[a] + ry[b]) / 2;
        double dx = c == 0 ? 1 : mx - sx / c, dy = c == 0 ? 0 : my - sy / c, d = Math.hypot(dx, dy);
        // No placed neighbours, or the atom at their mean, falls back to +x.
        return d < 1e-6 ? new double[] {1, 0} : new double[] {dx / d, dy / d};
    }

    /**
     * Places the free ring atoms between ring[j] and ring[e % k]: on an arc of
     * equal chords of bond length bulging away from the placed neighbours, or
     * (in bridged systems) the other way or straight across, where the free
     * atoms are least crowded.
     * @return true unless the atoms went on the arc bulging away
     */
    private boolean arc(int[] ring, int j, int e, boolean[] done) {
        int k = ring.length, u = ring[j], v = ring[e % k], m = e - j;
        double dx = rx[v] - rx[u], dy = ry[v] - ry[u], dd = Math.hypot(dx, dy);
        double[] out = away(u, done, v);
        // The bulge direction is the chord normal on the side away from the placed neighbours; a
        // zero chord keeps the away vector.
        if (dd > 1e-6) {
            double nx = -dy / dd, ny = dx / dd;
            if (nx * out[0] + ny * out[1] < 0) {
                nx = -nx;
                ny = -ny;
            }
            out = new double[] {nx, ny};
        }
        // chord angle t: LEN * sin(m t / 2) / sin(t / 2) = dd, decreasing on (0, 2 pi / m)
        double lo = 0, hi = 2 * Math.PI / m;
        // Bisection, 60 halvings. For m = 2 and dd = LEN sqrt 3, 2 cos(t / 2) = sqrt 3 gives t =
        // 60 degrees and rad = LEN.
        for (int it = 0; it < 60; ++it) {
            double t = (lo + hi) / 2;
            if (LEN * Math.sin(m * t / 2) / Math.sin(t / 2) > dd) {
                lo = t;
            } else {
                hi = t;
            }
        }
        // h, from the chord midpoint to the centre, is negative for arcs longer than half a
        // circle, which moves the centre to the bulge side.
        double t = (lo + hi) / 2, rad = LEN / (2 * Math.sin(t / 2)), h = rad * Math.cos(m * t / 2);
        double[][] best = null;
        double bestCrowd = Double.MAX_VALUE;
        boolean bridged = false;
        // Candidates: 0 bulges away from the placed atoms, 1 toward them, 2 is straight. When dd
        // >= m LEN the run cannot bend and every candidate is straight.
        for (int c = 0; c < 3; ++c) {
            double[][] p = new double[m + 1][];
            p[0] = new double[] {rx[u], ry[u]};
            p[m] = new double[] {rx[v], ry[v]};
            double ox = c == 0 ? out[0] : -out[0], oy = c == 0 ? out[1] : -out[1];
            double cx = (rx[u] + rx[v]) / 2 - ox * h, cy = (ry[u] + ry[v]) / 2 - oy * h;
            double a0 = Math.atan2(ry[u] - cy, rx[u] - cx), bx = cx + ox * rad, by = cy + oy * rad;
            // sg picks the way round the circle that passes through the bulge point b.
            double sg = Math.hypot(cx + rad * Math.cos(a0 + m * t / 2) - bx, cy + rad * Math.sin(a0 + m * t / 2) - by)
                    < Math.hypot(cx + rad * Math.cos(a0 - m * t / 2) - bx, cy + rad * Math.sin(a0 - m * t / 2) - by) ? 1 : -1;
            for (int i = 1; i < m; ++i) {
                p[i] = c == 2 || dd >= m * LEN ? new double[] {rx[u] + dx * i / m, ry[u] + dy * i / m}
                        : new double[] {cx + rad * Math.cos(a0 + sg * i * t), cy + rad * Math.sin(a0 + sg * i * t)};
            }
            // Inverse square crowding against placed atoms of the system and against points of the
            // run that are not neighbours.
            double crowd = 0;
            for (int i = 1; i < m; ++i) {
                for (int w = 0; w < n; ++w) {
                    if (done[w] && sys[w] == sys[u] && w != u && w != v) {
                        crowd += 1 / (1e-9 + Math.pow(p[i][0] - rx[w], 2) + Math.pow(p[i][1] - ry[w], 2));
                    }
                }
                for (int l = 0; l <= m; ++l) {
                    if (Math.abs(l - i) > 1) {
                        crowd += 1 / (1e-9 + Math.pow(p[i][0] - p[l][0], 2) + Math.pow(p[i][1] - p[l][1], 2));
                    }
                }
            }
            // A later candidate must be 0.1 percent less crowded, so ties keep the outward arc.
            if (crowd < bestCrowd * 0.999) {
                best = p;
                bestCrowd = crowd;
                bridged = c > 0 || dd >= m * LEN;
            }
        }
        for (int i = 1; i < m; ++i) {
            rx[ring[(j + i) % k]] = best[i][0];
            ry[ring[(j + i) % k]] = best[i][1];
        }
        return bridged;
    }

    // ------------------------------------------------------------ cis/trans

    /**
     * Notes the cis/trans state of each acyclic double bond: from the bond
     * flags of a graph without coordinates, else from the coordinates.
     */
    private void findStereo() {
        for (int k = 0; k < ctWant.length; ++k) {
            MolBond b = g.getBond(k);
            MolAtom l1 = b.getCTAtom1(), l2 = b.getCTAtom4();
            if (b.getType() != MolBond.DOUBLE || l1 == null || l2 == null) {
                continue;
            }
            int a1 = g.indexOf(b.getAtom1()), a2 = g.indexOf(b.getAtom2());
            ctRef1[k] = g.indexOf(l1);
            ctRef2[k] = g.indexOf(l2);
            // Double bonds inside one ring system are left to the template; unknown atoms or
            // ligands are skipped too.
            if (Math.min(Math.min(a1, a2), Math.min(ctRef1[k], ctRef2[k])) < 0 || (sys[a1] >= 0 && sys[a1] == sys[a2])) {
                continue;
            }
            // Without coordinates the bond flags give CIS or TRANS. Otherwise the drawing does:
            // ligands on the same side of the bond line are cis, and one on the line gives no
            // wish.
            if (g.getDim() == 0) {
                int f = b.getFlags() & (StereoConstants.CIS | StereoConstants.TRANS);
                ctWant[k] = f == StereoConstants.CIS || f == StereoConstants.TRANS ? f : 0;
            } else {
                MolAtom p = b.getAtom1(), q = b.getAtom2();
                double s1 = side(p.getX(), p.getY(), q.getX(), q.getY(), l1.getX(), l1.getY());
                double s2 = side(p.getX(), p.getY(), q.getX(), q.getY(), l2.getX(), l2.getY());
                ctWant[k] = Math.abs(s1 * s2) < 1e-6 ? 0 : s1 * s2 > 0 ? StereoConstants.CIS : StereoConstants.TRANS;
            }
        }
    }

    private static double side(double px, double py, double qx, double qy, double rx, double ry) {
        // Cross product: positive when r lies left of the line from p to q.
        return (qx - px) * (ry - py) - (qy - py) * (rx - px);
    }

    // ------------------------------------------------------------ growing

    private void put(int a, double px, double py) {
        // First placement wins. Fixed atoms keep their coordinates but are still queued, so their
        // neighbours grow from them.
        if (!placed[a]) {
            if (!fix[a]) {
                x[a] = px;
                y[a] = py;
            }
            placed[a] = true;
            queue[qt++] = a;
        }
    }

    /**
     * Places a ring system rigidly: the anchor atom at the given point, the
     * template turned by the given angle.
     */
    private void placeSystem(int s, int anchor, double px, double py, double rot) {
        double cs = Math.cos(rot), sn = Math.sin(rot);
        put(anchor, px, py);
        for (int a : sysAtoms[s]) {
            double dx = rx[a] - rx[anchor], dy = ry[a] - ry[anchor];
            put(a, px + cs * dx - sn * dy, py + sn * dx + cs * dy);
        }
    }

    /** The turn of the template of ring system s that points its anchor atom outward along an angle. */
    private double turnTo(int s, int anchor, double out) {
        double[] occ = new double[ct[anchor].length];
        int c = 0;
        for (int w : ct[anchor]) {
            if (sys[w] == s) {
                occ[c++] = Math.atan2(ry[w] - ry[anchor], rx[w] - rx[anchor]);
            }
        }
        // Turns the template so the middle of the widest gap between the anchor's ring bonds
        // points along out.
        return out - gapDirs(Arrays.copyOf(occ, c), 1, anchor, s)[0];
    }

    /**
     * Starts a fragment without fixed atoms: its largest ring system, else an
     * end of its longest chain.
     */
    private void seed(int[] atoms) {
        int best = -1;
        for (int a : atoms) {
            if (sys[a] >= 0 && (best < 0 || sysAtoms[sys[a]].length > sysAtoms[best].length)) {
                best = sys[a];
            }
        }
        if (best >= 0) {
            // the long axis of the ring system horizontal, where near to it turned by steps of 30 degrees
            double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
            int m = sysAtoms[best].length;
            for (int a : sysAtoms[best]) {
                sx += rx[a];
                sy += ry[a];
            }
            for (int a : sysAtoms[best]) {
                double dx = rx[a] - sx / m, dy = ry[a] - sy / m;
                sxx += dx * dx;
                syy += dy * dy;
                sxy += dx * dy;
            }
            double rot = 0;
            // Principal axis from second moments: the major axis lies at atan2(2 sxy, sxx - syy) /
            // 2. Nearly round systems (anisotropy under 20 percent) stay unturned; a turn within
            // 0.15 rad of a 30 degree step snaps to it.
            if (Math.hypot(sxx - syy, 2 * sxy) > 0.2 * (sxx + syy)) {
                rot = -Math.atan2(2 * sxy, sxx - syy) / 2;
                double step = Math.round(rot / (Math.PI / 6)) * Math.PI / 6;
                rot = Math.abs(rot - step) < 0.15 ? step : rot;
            }
            int a0 = sysAtoms[best][0];
            // The first atom keeps its template point, so the template changes only by the turn.
            placeSystem(best, a0, rx[a0], ry[a0], rot);
            return;
        }
        int[] mark = new int[n];
        int[] dist = new int[n];
        int end = atoms[0];
        // Double sweep: the farthest atom from any atom, then the farthest from that one, is an
        // end of a longest path in a tree; equal distances take the lower index. mark uses 1 and
        // 2, so the second pass needs no clearing.
        for (int pass = 0; pass < 2; ++pass) {
            int[] q = new int[n];
            int t = 0, s = end;
            q[t++] = s;
            mark[s] = pass + 1;
            dist[s] = 0;
            for (int h = 0; h < t; ++h) {
                for (int b : ct[q[h]]) {
                    if (mark[b] != pass + 1) {
                        mark[b] = pass + 1;
                        dist[b] = dist[q[h]] + 1;
                        q[t++] = b;
                        if (dist[b] > dist[end] || dist[b] == dist[end] && b < end) {
                            end = b;
                        }
                    }
                }
            }
        }
        put(end, 0, 0);
    }

    /**
     * Starts a fragment from its fixed atoms; a ring system with fixed atoms
     * is fitted onto them.
     */
    private void seedFixed(int[] atoms) {
        for (int a : atoms) {
            if (fix[a]) {
                put(a, x[a], y[a]);
            }
        }
        boolean[] fitted = new boolean[sysAtoms.length];
        for (int a : atoms) {
            int s = sys[a];
            if (s < 0 || !fix[a] || fitted[s]) {
                continue;
            }
            fitted[s] = true;
            int f = 0;
            double tx = 0, ty = 0, fx = 0, fy = 0;
            for (int b : sysAtoms[s]) {
                if (fix[b]) {
                    ++f;
                    tx += rx[b];
                    ty += ry[b];
                    fx += x[b];
                    fy += y[b];
                }
            }
            if (f == 1) {
                double[] d = {0, 0};
                // With one fixed atom, the system's outward direction at a points away from its
                // placed neighbours; having none gives atan2(0, 0) = 0, i.e. +x.
                for (int w : ct[a]) {
                    if (placed[w]) {
                        d[0] += x[a] - x[w];
                        d[1] += y[a] - y[w];
                    }
                }
                placeSystem(s, a, x[a], y[a], turnTo(s, a, Math.atan2(d[1], d[0])));
            } else {
                // least squares fit of the template, mirrored or not, onto the fixed atoms
                double[] best = null;
                for (int mir = 1; mir >= -1; mir -= 2) {
                    double sc = 0, ss = 0;
                    for (int b : sysAtoms[s]) {
                        if (fix[b]) {
                            // 2D Procrustes on centred points: sc and ss are the dot and cross
                            // sums, atan2(ss, sc) the best turn, hypot(sc, ss) its fit. The mirror
                            // flips template y and wins only if better by more than 1e-9. No scale
                            // is fitted.
                            double px = rx[b] - tx / f, py = mir * (ry[b] - ty / f), qx = x[b] - fx / f, qy = y[b] - fy / f;
                            sc += px * qx + py * qy;
                            ss += px * qy - py * qx;
                        }
                    }
                    double fit = Math.hypot(sc, ss);
                    if (best == null || fit > best[0] + 1e-9) {
                        best = new double[] {fit, Math.atan2(ss, sc), mir};
                    }
                }
                double cs = Math.cos(best[1]), sn = Math.sin(best[1]);
                for (int b : sysAtoms[s]) {
                    double px = rx[b] - tx / f, py = best[2] * (ry[b] - ty / f);
                    put(b, fx / f + cs * px - sn * py, fy / f + sn * px + cs * py);
                }
            }
        }
    }

    /**
     * Gives k directions in the largest gap between occupied directions,
     * spread evenly; between equal gaps the least crowded one (by the placed
     * atoms, or by the template atoms of ring system s).
     */
    private double[] gapDirs(double[] occ, int k, int at, int s) {
        double[] xs = s < 0 ? x : rx, ys = s < 0 ? y : ry;
        double[] r = new double[k];
        if (occ.length == 0) {
            for (int j = 0; j < k; ++j) {
                // No bonds yet: start at 30 degrees; two get 30 and 150 so a chain bends, more
                // spread evenly.
                r[j] = Math.PI / 6 + j * (k == 2 ? 2 * Math.PI / 3 : 2 * Math.PI / k);
            }
            return r;
        }
        double[] o = occ.clone();
        Arrays.sort(o);
        double bestStart = 0, bestSize = -1, bestCrowd = 0;
        for (int i = 0; i < o.length; ++i) {
            // The last gap wraps round through 2 pi.
            double size = i + 1 < o.length ? o[i + 1] - o[i] : o[0] + 2 * Math.PI - o[i];
            // Gaps within 1e-3 rad count as equal and are decided by crowding one bond length out
            // along their middle.
            if (size < bestSize - 1e-3) {
                continue;
            }
            double mid = o[i] + size / 2, crowd = 0;
            for (int a = 0; a < n; ++a) {
                if (s < 0 ? placed[a] : sys[a] == s) {
                    double d = Math.hypot(xs[a] - xs[at] - LEN * Math.cos(mid), ys[a] - ys[at] - LEN * Math.sin(mid));
                    crowd += 1 / (d * d + 1e-3);
                }
            }
            if (size > bestSize + 1e-3 || crowd < bestCrowd) {
                bestStart = o[i];
                bestSize = size;
                bestCrowd = crowd;
            }
        }
        for (int j = 0; j < k; ++j) {
            // k directions split the gap into k + 1 equal parts; occ {0} with k = 1 gives pi.
            r[j] = bestStart + bestSize * (j + 1) / (k + 1);
        }
        return r;
    }

    /**
     * Places the free neighbours of a placed atom: on a chain at 120 degrees,
     * the bigger branch going on in zigzag, straight at a linear atom; at a
     * ring atom or branch point spread in the largest free angle.
     */
    private void expand(int a) {
        int[] free = new int[ct[a].length];
        double[] occ = new double[ct[a].length];
        int k = 0, c = 0, parent = -1;
        for (int w : ct[a]) {
            if (placed[w]) {
                occ[c++] = Math.atan2(y[w] - y[a], x[w] - x[a]);
                parent = w;
            } else {
                free[k++] = w;
            }
        }
        if (k == 0) {
            return;
        }
        free = Arrays.copyOf(free, k);
        boolean linear = isLinear(a);
        double[] dirs;
        // A linear atom goes straight on, or points both ways when it starts a chain.
        if (c == 1 && linear && k == 1) {
            dirs = new double[] {occ[0] + Math.PI};
        } else if (c == 0 && linear && k == 2) {
            dirs = new double[] {0, Math.PI};
        } else if (c == 1) {
            // Zigzag direction, 120 degrees off the parent bond on the side given by turn[a].
            double pref = occ[0] - turn[a] * 2 * Math.PI / 3;
            dirs = new double[k];
            for (int j = 0; j < k; ++j) {
                // Several free neighbours share the circle evenly: for k = 2, 120 and 240 degrees
                // from the parent bond.
                dirs[j] = k == 1 ? pref : occ[0] + (j + 1) * 2 * Math.PI / (k + 1);
            }
            // directions nearest the zigzag first, for the biggest branches first
            for (int i = 0; i < k; ++i) {
                for (int j = i + 1; j < k; ++j) {
                    if (angle(dirs[j] - pref) < angle(dirs[i] - pref) - 1e-9) {
                        double t = dirs[i];
                        dirs[i] = dirs[j];
                        dirs[j] = t;
                    }
                }
            }
            int[] w = new int[k], size = k > 1 ? new int[n] : null;
            // Branch sizes are counted without passing a; free is sorted by size, biggest first,
            // to pair with dirs sorted by closeness to the zigzag.
            for (int i = 0; i < k && k > 1; ++i) {
                w[i] = component(free[i], a, size, i + 1);
            }
            for (int i = 0; i < k; ++i) {
                for (int j = i + 1; j < k; ++j) {
                    if (w[j] > w[i]) {
                        int t = w[i];
                        w[i] = w[j];
                        w[j] = t;
                        t = free[i];
                        free[i] = free[j];
                        free[j] = t;
                    }
                }
            }
            // After both sorts, so mirroring keeps each branch with its direction.
            wantStereo(a, parent, free, dirs);
        } else {
            dirs = gapDirs(Arrays.copyOf(occ, c), k, a, -1);
        }
        for (int j = 0; j < k; ++j) {
            int b = free[j];
            double px = x[a] + LEN * Math.cos(dirs[j]), py = y[a] + LEN * Math.sin(dirs[j]);
            if (c == 1) {
                // Signed angle from straight on: a straight child keeps the parent's turn, a bent
                // one turns the other way next. With turn 1 the child lies at +60 degrees and gets
                // -1.
                double t = Math.IEEEremainder(dirs[j] - occ[0] - Math.PI, 2 * Math.PI);
                turn[b] = Math.abs(t) < 1e-6 ? turn[a] : t > 0 ? -1 : 1;
            } else {
                // Branch points and chain starts just alternate the side.
                turn[b] = -turn[a];
            }
            // A ring system is placed whole, its free gap at b pointing back at a. An atom already
            // placed by an earlier system in this loop falls through to put, which ignores it.
            if (sys[b] >= 0 && !placed[b]) {
                placeSystem(sys[b], b, px, py, turnTo(sys[b], b, dirs[j] + Math.PI));
            } else {
                put(b, px, py);
            }
        }
    }

    private static double angle(double d) {
        // Unsigned angle difference in [0, pi].
        return Math.abs(Math.IEEEremainder(d, 2 * Math.PI));
    }

    /** Tells whether an atom is drawn straight: at a triple bond or between two double bonds. */
    private boolean isLinear(int a) {
        MolAtom at = g.getAtom(a);
        if (ct[a].length != 2) {
            return false;
        }
        int doubles = 0;
        for (int i = 0; i < at.getBondCount(); ++i) {
            int t = at.getBond(i).getType();
            if (t == 3) {
                return true;
            }
            doubles += t == 2 ? 1 : 0;
        }
        return doubles == 2;
    }

    /**
     * Mirrors the directions of the free neighbours of a across its bond to
     * the placed atom p where that bond is a double bond whose cis/trans
     * state would be wrong otherwise.
     */
    private void wantStereo(int a, int p, int[] free, double[] dirs) {
        MolBond b = g.getAtom(a).getBondTo(g.getAtom(p));
        int k = b == null ? -1 : g.indexOf(b);
        if (k < 0 || ctWant[k] == 0) {
            return;
        }
        int r1 = ctRef1[k], r2 = ctRef2[k];
        // r1 must be the ligand already placed, r2 one of the free ones; swapped when the stored
        // order is the other way.
        if (placed[r2]) {
            int t = r1;
            r1 = r2;
            r2 = t;
        }
        double s1 = placed[r1] ? side(x[p], y[p], x[a], y[a], x[r1], y[r1]) : 0, s2 = 0;
        for (int j = 0; j < free.length; ++j) {
            if (free[j] == r2) {
                s2 = side(x[p], y[p], x[a], y[a], x[a] + Math.cos(dirs[j]), y[a] + Math.sin(dirs[j]));
            }
        }
        // A positive product means same side, i.e. cis. A zero, from a reference not placed or not
        // among free, leaves dirs alone. Mirroring across the bond at angle axis maps phi to 2
        // axis - phi.
        if (s1 * s2 != 0 && (s1 * s2 > 0) != (ctWant[k] == StereoConstants.CIS)) {
            double axis = Math.atan2(y[p] - y[a], x[p] - x[a]);
            for (int j = 0; j < dirs.length; ++j) {
                dirs[j] = 2 * axis - dirs[j];
            }
        }
    }

    // ------------------------------------------------------------ overlaps

    /**
     * Moves crowded atoms apart: for the closest pair of atoms, mirrors the
     * smaller side of the acyclic single bond on their path that helps most.
     */
    private void untangle(int[] atoms) {
        // Given-up pairs, keyed i * n + j as a long so large n cannot overflow int.
        java.util.Set<Long> given = new java.util.HashSet<Long>();
        int[] side = new int[n];
        int stamp = 0;
        for (int it = 0; it < 50; ++it) {
            int bi = -1, bj = -1;
            // Only non-bonded pairs closer than 0.9 bond lengths; j > i tests each pair once.
            double bd = 0.9 * LEN;
            for (int i : atoms) {
                for (int j : atoms) {
                    double d = j > i ? Math.hypot(x[i] - x[j], y[i] - y[j]) : bd;
                    if (d < bd && !given.contains((long) i * n + j) && g.getAtom(i).getBondTo(g.getAtom(j)) == null) {
                        bd = d;
                        bi = i;
                        bj = j;
                    }
                }
            }
            if (bi < 0) {
                return;
            }
            int[] from = new int[n];
            Arrays.fill(from, -2);
            int[] q = new int[n];
            int t = 0;
            q[t++] = bi;
            from[bi] = -1;
            // Breadth first path from bi, stopping once bj is reached; from leads back along it.
            for (int h = 0; h < t && from[bj] == -2; ++h) {
                for (int w : ct[q[h]]) {
                    if (from[w] == -2) {
                        from[w] = q[h];
                        q[t++] = w;
                    }
                }
            }
            // mirror images first; turns by 30 degrees only where no mirror image helps
            double bestGain = 1e-9;
            int bp = -1, br = -1, bm = 0;
            // Mode 0 mirrors, 1 and 2 turn by +30 and -30 degrees; a later mode is tried only if
            // no bond gained in the earlier ones.
            for (int mode = 0; mode < 3 && bp < 0; ++mode) {
                for (int v = bj; from[v] >= 0; v = from[v]) {
                    int u = from[v], p = u, r = v;
                    MolBond b = g.getAtom(u).getBondTo(g.getAtom(v));
                    // Only single bonds not inside one ring system are candidates.
                    if (b == null || b.getType() != MolBond.SINGLE || (sys[u] >= 0 && sys[u] == sys[v])) {
                        continue;
                    }
                    int id = ++stamp;
                    // The side with at most half the atoms moves; p stays, r is the first moving
                    // atom.
                    if (2 * component(v, u, side, id) > atoms.length) {
                        id = ++stamp;
                        component(u, v, side, id);
                        p = v;
                        r = u;
                    }
                    boolean ok = true;
                    for (int a : atoms) {
                        // A side holding a fixed atom gets gain 0, so it never moves.
                        ok &= side[a] != id || !fix[a];
                    }
                    double gain = ok ? crowd(atoms, side, id, p, r, -1) - crowd(atoms, side, id, p, r, mode) : 0;
                    if (gain > bestGain) {
                        bestGain = gain;
                        bp = p;
                        br = r;
                        bm = mode;
                    }
                }
            }
            if (bp < 0) {
                // The pair is skipped in later rounds once nothing helps.
                given.add((long) bi * n + bj);
                continue;
            }
            int id = ++stamp;
            // side has been overwritten by later candidates, so the chosen side is marked again.
            component(br, bp, side, id);
            for (int a : atoms) {
                if (side[a] == id) {
                    double[] m = moved(bp, br, a, bm);
                    x[a] = m[0];
                    y[a] = m[1];
                }
            }
        }
    }

    /**
     * The crowding between the atoms of one side and the others, the side
     * moved as {@link #moved} does (mode -1: not moved).
     */
    private double crowd(int[] atoms, int[] side, int id, int p, int r, int mode) {
        double s = 0;
        for (int a : atoms) {
            if (side[a] != id) {
                continue;
            }
            double[] m = mode < 0 ? new double[] {x[a], y[a]} : moved(p, r, a, mode);
            for (int b : atoms) {
                if (side[b] != id && b != p) {
                    // Squared overlap below one bond length: atoms 0.5 LEN apart add 0.25 LEN
                    // squared, farther than LEN nothing. p stays bonded to r, so it is left out.
                    double d = Math.max(0, LEN - Math.hypot(m[0] - x[b], m[1] - y[b]));
                    s += d * d;
                }
            }
        }
        return s;
    }

    /** Mirrors an atom across the line p-r (mode 0), or turns it around p by +-30 degrees (mode 1, 2). */
    private double[] moved(int p, int r, int a, int mode) {
        if (mode > 0) {
            double t = mode == 1 ? Math.PI / 6 : -Math.PI / 6, dx = x[a] - x[p], dy = y[a] - y[p];
            return new double[] {x[p] + Math.cos(t) * dx - Math.sin(t) * dy, y[p] + Math.sin(t) * dx + Math.cos(t) * dy};
        }
        double dx = x[r] - x[p], dy = y[r] - y[p], l = dx * dx + dy * dy;
        double t = ((x[a] - x[p]) * dx + (y[a] - y[p]) * dy) / l;
        // Mirror across line p-r: the foot of the perpendicular is p + t (r - p), the image 2 foot
        // - a. Turning about p keeps the p-r bond length.
        return new double[] {2 * (x[p] + t * dx) - x[a], 2 * (y[p] + t * dy) - y[a]};
    }
}
