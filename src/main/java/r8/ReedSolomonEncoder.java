/*
 * Holds a field and a generator cache seeded with the constant polynomial 1 at index 0, so once
 * the degree-n generator is built, it sits at index n. Both fields are typed Object, so t must be
 * cast to a_2 and u to List<b_2>.
 */
package r8;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the state of zxing's ReedSolomonEncoder: its field and its cache of generator
 * polynomials, where list index n holds the generator of degree n.
 */
public final class ReedSolomonEncoder {

    /** The field, an a_2. */
    public final Object t;

    /** The cached generators, a List of b_2 starting with the degree-0 generator 1. */
    public final Object u;

    public ReedSolomonEncoder(a_2 field) {
        t = field;
        List<b_2> generators = new ArrayList<>();
        generators.add(new b_2(field, new int[]{1}));
        u = generators;
    }
}
