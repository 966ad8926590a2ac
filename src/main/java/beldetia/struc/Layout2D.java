package beldetia.struc;

/**
 * 2D coordinate generation for {@link MoleculeGraph}: each fragment is laid
 * out by stress majorization on the topological distances (bond length
 * {@link MolBond#CCLENGTH}), fragments are placed side by side.
 */
final class Layout2D {
    private Layout2D() {
    }

    /**
     * Lays out the graph.
     * @param g the graph
     * @param fixed indexes of atoms that keep their coordinates, or null
     */
    static void layout(MoleculeGraph g, int[] fixed) {
        int n = g.getAtomCount();
        if (n == 0) {
            return;
        }
        boolean[] isFixed = new boolean[n];
        if (fixed != null) {
            for (int f : fixed) {
                if (f >= 0 && f < n) {
                    isFixed[f] = true;
                }
            }
        }
        int[][] ct = g.getCtab();
        int[] frag = g.getFragIds();
        int nf = g.getFragCount();
        double offset = 0;
        double len = MolBond.CCLENGTH;
        for (int f = 0; f < nf; ++f) {
            int m = 0;
            for (int i = 0; i < n; ++i) {
                if (frag[i] == f) {
                    ++m;
                }
            }
            int[] atoms = new int[m];
            int[] local = new int[n];
            m = 0;
            for (int i = 0; i < n; ++i) {
                if (frag[i] == f) {
                    local[i] = m;
                    atoms[m++] = i;
                }
            }
            int[][] d = new int[m][m];
            for (int s = 0; s < m; ++s) {
                java.util.Arrays.fill(d[s], -1);
                int[] q = new int[m];
                int qh = 0, qt = 0;
                q[qt++] = s;
                d[s][s] = 0;
                while (qh < qt) {
                    int a = q[qh++];
                    for (int nb : ct[atoms[a]]) {
                        int b = local[nb];
                        if (d[s][b] < 0) {
                            d[s][b] = d[s][a] + 1;
                            q[qt++] = b;
                        }
                    }
                }
            }
            double[] x = new double[m];
            double[] y = new double[m];
            boolean anyFixed = false;
            for (int k = 0; k < m; ++k) {
                if (isFixed[atoms[k]]) {
                    x[k] = g.getAtom(atoms[k]).getX();
                    y[k] = g.getAtom(atoms[k]).getY();
                    anyFixed = true;
                } else {
                    // spiral start, deterministic
                    double ang = k * 2.399963;
                    double r = len * Math.sqrt(k + 1) * 0.7;
                    x[k] = r * Math.cos(ang);
                    y[k] = r * Math.sin(ang);
                }
            }
            for (int it = 0; it < 300; ++it) {
                for (int k = 0; k < m; ++k) {
                    if (isFixed[atoms[k]]) {
                        continue;
                    }
                    double sx = 0, sy = 0, sw = 0;
                    for (int l = 0; l < m; ++l) {
                        if (l == k) {
                            continue;
                        }
                        double dij = d[k][l] * len;
                        if (d[k][l] == 1) {
                            dij = len;
                        } else if (d[k][l] == 2) {
                            dij = len * Math.sqrt(3);
                        } else {
                            dij = len * (d[k][l] * 0.85 + 0.3);
                        }
                        double w = 1.0 / (dij * dij);
                        double dx = x[k] - x[l], dy = y[k] - y[l];
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        if (dist < 1e-9) {
                            dx = 1e-3 * (k - l);
                            dy = 1e-3;
                            dist = Math.sqrt(dx * dx + dy * dy);
                        }
                        sx += w * (x[l] + dij * dx / dist);
                        sy += w * (y[l] + dij * dy / dist);
                        sw += w;
                    }
                    if (sw > 0) {
                        x[k] = sx / sw;
                        y[k] = sy / sw;
                    }
                }
            }
            double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE;
            for (int k = 0; k < m; ++k) {
                minx = Math.min(minx, x[k]);
                maxx = Math.max(maxx, x[k]);
                miny = Math.min(miny, y[k]);
            }
            double shift = anyFixed ? 0 : offset - minx;
            for (int k = 0; k < m; ++k) {
                if (!isFixed[atoms[k]]) {
                    g.getAtom(atoms[k]).setXYZ(x[k] + shift, y[k] - (anyFixed ? 0 : miny), 0);
                }
            }
            offset += (maxx - minx) + 2 * len;
        }
    }
}
