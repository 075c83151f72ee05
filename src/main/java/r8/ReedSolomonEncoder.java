package n4;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the state of zxing's ReedSolomonEncoder: its field and its cache of generator
 * polynomials, where list index n holds the generator of degree n.
 */
public final class wj0 {

    /** The field, an r8.a_2. */
    public final Object t;

    /** The cached generators, a List of r8.b_2 starting with the degree-0 generator 1. */
    public final Object u;

    public wj0(r8.a_2 field) {
        t = field;
        List<r8.b_2> generators = new ArrayList<>();
        generators.add(new r8.b_2(field, new int[]{1}));
        u = generators;
    }
}
