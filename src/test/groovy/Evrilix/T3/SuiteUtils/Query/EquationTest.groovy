/*
 * Checks equations: the parsed patterns shown by show() and the projections that hash the dump of
 * a post-state.
 */
package Evrilix.T3.SuiteUtils.Query

import Evrilix.T3.Oracle.StrDumpEqOracle
import Evrilix.T3.Pool
import Evrilix.T3.SuiteUtils.Xutils
import org.junit.jupiter.api.Test

import static Evrilix.T3.SuiteUtils.Query.Equation.clause

class EquationTest {

    /**
     * Wraps the info that Xutils.executeSTEP returns for one Counter(n) constructor step, run with
     * a fresh pool and no precondition holder, as a post-state.
     */
    static State.PostState created(int n) {
        return new State.PostState(Xutils.executeSTEP(Counter, new Pool(), null, LTLQueryTest.create(n), 0))
    }

    @Test
    void equationShowsItsPatternsAndProjectsPostStates() {
        Equation eq = (clause('inc(x, *); dec(x, y, x)') >> { State.PostState s -> s.oUT }).equiv(clause('inc(y); dec(z, *, x); inc(z)'))
        assert eq.show() == 'inc(x,  *); dec( bound 0|0, y,  bound 0|0) >> ?  ==  inc( lhsbound 1|1); dec(z,  *,  lhsbound 0|0); inc( bound 1|0) >> ?'
        // Counter(2) and Counter(3) dump as ...Counter{n=2} and ...Counter{n=3}, so the
        // projections must agree on one state and differ across the two.
        assert eq.lhsPj.apply(created(2)) == eq.rhsPj.apply(created(2))
        assert eq.lhsPj.apply(created(2)) != eq.lhsPj.apply(created(3))

        // With Epsilon as the right side there are no right patterns, yet both projections must
        // still tell n=2 from n=3.
        Equation whole = clause('inc').equiv(Equation.Epsilon)
        assert whole.rhs.length == 0
        assert whole.lhsPj.apply(created(2)) == whole.rhsPj.apply(created(2))
        assert whole.lhsPj.apply(created(2)) != whole.lhsPj.apply(created(3))
        // the shared Epsilon keeps no projection from the equation before
        Equation projected = (clause('inc') >> { State.PostState s -> s.oUT.n }).equiv(Equation.Epsilon)
        assert projected.lhsPj.apply(created(2)) == projected.rhsPj.apply(created(2))
    }

    @Test
    void strDumpCutsCyclesAndIgnoresSetOrder() {
        List l = []
        l << l
        // The list's one element is the list itself, already on the identity path, so the inner
        // dump is cut to the cycle marker.
        assert StrDumpEqOracle.StrDump(l) == 'java.util.ArrayList[<cycle java.util.ArrayList>]'
        // A set's element dumps are sorted before they are joined, so the two insertion orders
        // give one dump.
        assert StrDumpEqOracle.StrDump(new LinkedHashSet([new Counter(1), 'a'])) == StrDumpEqOracle.StrDump(new LinkedHashSet(['a', new Counter(1)]))
        assert StrDumpEqOracle.StrDump([new Counter(1), new Counter(1)]) == 'java.util.ArrayList[Evrilix.T3.SuiteUtils.Query.Counter{n=1}, Evrilix.T3.SuiteUtils.Query.Counter{n=1}]'
    }
}
