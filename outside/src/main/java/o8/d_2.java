/*
 * Implements addition, doubling and negation for an elliptic curve point in modified Jacobian
 * form, where the Z array holds Z in slot 0 and a cached scale in slot 1. Addition and doubling
 * build their results from scratch int arrays obtained from g_2 and worked on through b_2. Each of
 * them creates a new Z array for its result. The scale slot is filled either eagerly, when the
 * arithmetic already has the needed value, or lazily by y() the first time slot 1 is read through
 * n(1).
 */
package o8;

import n8.f_2;

import t8.g_2;

/**
 * Point in modified Jacobian coordinates; d[1] caches the scale a * Z^4.
 */
public class d_2 extends f_2.b_2
{
    public d_2(n8.c_2 curve, n8.d_2 x, n8.d_2 y)
    {
        this(curve, x, y, false);
    }

    /**
     * A point must have x and y both null or both non-null; passing only one of them throws.
     */
    public d_2(n8.c_2 curve, n8.d_2 x, n8.d_2 y, boolean isNormalized)
    {
        super(curve, x, y);

        if ((x == null) != (y == null))
        {
            throw new IllegalArgumentException("Exactly one of the field elements is null");
        }

        this.e = isNormalized;
    }

    /**
     * Package-private entry used by the arithmetic to hand over an already built Z array,
     * including the scale slot when it is known.
     */
    d_2(n8.c_2 curve, n8.d_2 x, n8.d_2 y, n8.d_2[] zs, boolean isNormalized)
    {
        super(curve, x, y, zs);
        this.e = isNormalized;
    }

    @Override
    public f_2 a(f_2 b)
    {
        // Infinity on either side returns the other operand, and adding a point to the very same
        // reference is routed to doubling.
        if (o())
        {
            return b;
        }
        if (b.o())
        {
            return this;
        }
        if (this == b)
        {
            return w();
        }

        n8.c_2 curve = g();

        c_2 X1 = (c_2)this.b;
        c_2 Y1 = (c_2)this.c;
        c_2 Z1 = (c_2) d[0];
        c_2 X2 = (c_2)b.l();
        c_2 Y2 = (c_2)b.m();
        c_2 Z2 = (c_2)b.n(0);

        // Four scratch buffers are reused across the steps below: t2 may hold U2 and then R, t3
        // may hold S2 and then V, t4 may hold S1 and then the X3 storage, and tempX may hold U1
        // and later the output of g_2.w. Each value is read before its buffer is taken over.
        int[] tempX = g_2.h();
        int[] t2 = g_2.f();
        int[] t3 = g_2.f();
        int[] t4 = g_2.f();

        // When Z1 is one, b's X and Y serve directly as U2 and S2 and the Z1 work is skipped; the
        // Z2 branch below mirrors this for U1 and S1.
        boolean Z1IsOne = Z1.g();
        int[] U2, S2;
        if (Z1IsOne)
        {
            U2 = X2.g;
            S2 = Y2.g;
        }
        else
        {
            b_2.j(Z1.g, t3);
            U2 = t2;
            b_2.e(t3, X2.g, U2);
            b_2.e(t3, Z1.g, t3);
            S2 = t3;
            b_2.e(t3, Y2.g, S2);
        }

        boolean Z2IsOne = Z2.g();
        int[] U1, S1;
        if (Z2IsOne)
        {
            U1 = X1.g;
            S1 = Y1.g;
        }
        else
        {
            b_2.j(Z2.g, t4);
            U1 = tempX;
            b_2.e(t4, X1.g, U1);
            b_2.e(t4, Z2.g, t4);
            S1 = t4;
            b_2.e(t4, Y1.g, S1);
        }

        int[] H = g_2.f();
        b_2.n(U1, U2, H);
        int[] R = t2;
        b_2.n(S1, S2, R);

        if (g_2.t(H))
        {
            if (g_2.t(R))
            {
                // this == b, i.e. this must be doubled
                return w();
            }

            // this == -b, i.e. the result is the point at infinity
            return curve.q();
        }

        int[] HSquared = g_2.f();
        b_2.j(H, HSquared);
        int[] G = g_2.f();
        b_2.e(HSquared, H, G);
        int[] V = t3;
        b_2.e(HSquared, U1, V);

        // tempX is free for the g_2.w output here because U1 was last read when V was formed.
        b_2.g(G, G);
        g_2.w(S1, G, tempX);
        b_2.i(g_2.b(V, V, G), G);

        c_2 X3 = new c_2(t4);
        b_2.j(R, X3.g);
        b_2.n(X3.g, G, X3.g);

        c_2 Y3 = new c_2(G);
        b_2.n(V, X3.g, Y3.g);
        b_2.f(Y3.g, R, tempX);
        b_2.h(tempX, Y3.g);

        // Z3 starts from H and picks up the Z1 and Z2 factors only when they are not one, so
        // inputs with Z of one cost no extra step.
        c_2 Z3 = new c_2(H);
        if (!Z1IsOne)
        {
            b_2.e(Z3.g, Z1.g, Z3.g);
        }
        if (!Z2IsOne)
        {
            b_2.e(Z3.g, Z2.g, Z3.g);
        }

        // HSquared is passed only when both inputs had Z of one, because then Z3 is H itself and
        // HSquared is b_2.j of H, the same value x would otherwise compute from Z3.
        n8.d_2[] zs = new n8.d_2[]{ Z3, x(Z3, (Z1IsOne && Z2IsOne) ? HSquared : null) };

        return new d_2(curve, X3, Y3, zs, e);
    }

    @Override
    public n8.d_2 n(int i)
    {
        // Index 1 is the scale slot, so it is served through y(), which computes it on first
        // request instead of returning a possibly null array entry.
        if (i == 1)
        {
            return y();
        }

        return super.n(i);
    }

    @Override
    public f_2 r()
    {
        if (o())
        {
            return this;
        }

        // Keeps X, the Z array d and the flag e unchanged and replaces only Y with c.l().
        return new d_2(g(), b, c.l(), d, e);
    }

    @Override
    public f_2 w()
    {
        if (o())
        {
            return this;
        }

        n8.c_2 curve = g();

        if (c.h())
        {
            // A point with Y == 0 has order = 2 => its double is the point at infinity
            return curve.q();
        }

        // Doubling always asks z to compute the new scale eagerly, so the doubled point arrives
        // with slot 1 filled.
        return z(true);
    }

    /**
     * Computes the scale for Z1, returning the object from g().k() itself when Z1 is one, so a
     * caller writing into the result would write into that object.
     */
    protected c_2 x(c_2 Z1, int[] Z1Squared)
    {
        c_2 a4 = (c_2)g().k();

        if (Z1.g())
        {
            // Z1 is one, so the scale is just the curve coefficient
            return a4;
        }

        c_2 result = new c_2();
        // With no precomputed square, result's own buffer holds it first and the next step
        // overwrites that buffer in place, so no extra array is allocated.
        if (Z1Squared == null)
        {
            Z1Squared = result.g;
            b_2.j(Z1.g, Z1Squared);
        }
        b_2.j(Z1Squared, result.g);
        b_2.e(result.g, a4.g, result.g);

        return result;
    }

    /**
     * Returns slot 1 of d, computing it with x from slot 0 on first use and storing it back into d
     * so later calls reuse it.
     */
    protected c_2 y()
    {
        n8.d_2[] zs = d;
        c_2 result = (c_2)zs[1];
        if (result == null)
        {
            result = x((c_2)zs[0], null);
            zs[1] = result;
        }
        return result;
    }

    /**
     * Doubles this point; calculateZ3 decides whether the new scale is produced here from Q and
     * the current scale, or left null for y() to compute on demand.
     */
    protected d_2 z(boolean calculateZ3)
    {
        c_2 X1 = (c_2)b;
        c_2 Y1 = (c_2)c;
        c_2 Z1 = (c_2) d[0];
        c_2 scale = y();

        int[] XX = g_2.f();
        b_2.j(X1.g, XX);

        // M = 3 * XX + scale
        b_2.i(g_2.b(XX, XX, XX) + g_2.d(scale.g, XX), XX);

        // From here on the XX buffer holds M rather than the square, and the X3 and Y3 steps below
        // read this M.
        int[] TwoY = g_2.f();
        b_2.o(Y1.g, TwoY);

        int[] YY = g_2.f();
        b_2.e(TwoY, Y1.g, YY);

        int[] S = g_2.f();
        b_2.e(YY, X1.g, S);
        b_2.o(S, S);

        int[] Q = g_2.f();
        b_2.j(YY, Q);
        b_2.o(Q, Q);

        c_2 X3 = new c_2(YY);
        b_2.j(XX, X3.g);
        b_2.n(X3.g, S, X3.g);
        b_2.n(X3.g, S, X3.g);

        c_2 Y3 = new c_2(S);
        b_2.n(S, X3.g, Y3.g);
        b_2.e(Y3.g, XX, Y3.g);
        b_2.n(Y3.g, Q, Y3.g);

        c_2 Z3 = new c_2(TwoY);
        // Z3 takes the Z1 factor only when g_2.r is false for Z1's value.
        if (!g_2.r(Z1.g))
        {
            b_2.e(Z3.g, Z1.g, Z3.g);
        }

        n8.d_2 ZOut = Z3;
        c_2 ScaleOut = null; // left null, computed lazily by y()
        if (calculateZ3)
        {
            ScaleOut = new c_2(Q);
            b_2.e(ScaleOut.g, scale.g, ScaleOut.g);
            b_2.o(ScaleOut.g, ScaleOut.g);
        }

        return new d_2(g(), X3, Y3, new n8.d_2[]{ ZOut, ScaleOut }, e);
    }
}
