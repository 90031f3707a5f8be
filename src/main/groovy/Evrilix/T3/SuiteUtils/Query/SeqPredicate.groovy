/*
 * Builds linear temporal logic formulas over step predicates and checks whether a test sequence
 * satisfies them by labelling each position of the sequence. The static factories and the instance
 * sugar methods (until, unless, and, or, imp) assemble a tree of NOW, NOT, AND, OR, NEXT, UNTIL
 * and WEAKUNTIL nodes. valid strips instrumentation, gives every position a label set seeded with
 * TT, then calls labelling on the root. Each node first labels its not-yet-seen subformulas, then
 * adds itself to the positions where it holds. Only NOW nodes touch the class under test: each
 * replays the whole sequence from a freshly reset pool.
 */
package Evrilix.T3.SuiteUtils.Query

import Evrilix.T3.Pool
import Evrilix.T3.Sequence.Datatype.SEQ
import Evrilix.T3.Sequence.Datatype.STEP
import Evrilix.T3.Sequence.Datatype.STEP_RT_info
import Evrilix.T3.SuiteUtils.Xutils

/**
 * A Query Expression Language consisting of temporal logic predicates over step predicates.
 * Instrumentation is removed from a sequence before labelling (checking satisfaction).
 */
class SeqPredicate {

    /**
     * the LTL formula "true"
     */
    static final LTL TT = new NOW(new StepPredicate())

    public static LTL now(StepPredicate p) {new NOW(p)}
    public static LTL now(StepPredicate.Hoare p) {now(p.stepPredicate())}
    public static LTL next(StepPredicate p) {new NEXT(new NOW(p))}
    public static LTL next(StepPredicate.Hoare p) {next(p.stepPredicate())}
    public static LTL next(LTL p) {new NEXT(p)}
    public static LTL not(StepPredicate p) {new NOT(new NOW(p))}
    public static LTL not(StepPredicate.Hoare p) {not(p.stepPredicate())}
    public static LTL not(LTL p) {new NOT(p)}
    /**
     * Encoded as TT until p. The formula holds at position k when some later or equal position is
     * labelled with p.
     */
    public static LTL eventually(StepPredicate p) {new UNTIL(TT, new NOW(p))}
    public static LTL eventually(StepPredicate.Hoare p) {eventually(p.stepPredicate())}
    public static LTL eventually(LTL p) {new UNTIL(TT, p)}
    /**
     * Encoded as not eventually not p, so it holds at k only if no position from k onward lacks p.
     */
    public static LTL always(StepPredicate p) {not(eventually(not(p)))}
    public static LTL always(StepPredicate.Hoare p) {always(p.stepPredicate())}
    public static LTL always(LTL p) {not(eventually(not(p)))}
    /**
     * Needs at least one spec, because the first element is read unconditionally. The Groovy &
     * operator dispatches to LTL.and, so Always(a, b, c) becomes always(AND(AND(a, b), c)).
     */
    public static LTL Always(LTL... specs) {
        LTL S = specs[0]
        for (int k = 1; k < specs.length; k++) {
            S = S & specs[k]
        }
        return always(S)
    }
    /**
     * The first Hoare spec is wrapped with now; each later one goes through
     * and(StepPredicate.Hoare), which also wraps it in a NOW. Always(h1, h2) gives
     * always(AND(NOW(h1'), NOW(h2'))).
     */
    public static LTL Always(StepPredicate.Hoare... specs) {
        LTL S = now(specs[0])
        for (int k = 1; k < specs.length; k++) {
            S = S & specs[k]
        }
        return always(S)
    }

    /**
     * Labels and seenSubFormulas store the formula node objects themselves. A node instance that
     * is shared inside a tree is therefore labelled once and then reused.
     */
    public static abstract class LTL extends Qexpr {
        /**
         * Extend the labelled execution with formula occurrences.
         * A CUT and pool are provided to re-execute the steps.
         * <br>
         * <b>Modifies:</b> <br>
         * labelledExecution = execution where each position is augmented with the formulas that hold at that position <br>
         * seenSubFormulas = augmented with this LTL node <br>
         */
        public abstract void labelling(Class CUT, Pool pool, List<STEP> seq, Set[] labelledExecution, Set seenSubFormulas)

        /**
         * Sugar for the "UNTIL" LTL formula
         */
        public LTL until(StepPredicate q) { new UNTIL(this, new NOW(q)) }
        public LTL until(StepPredicate.Hoare q) { until(q.stepPredicate()) }
        public LTL until(LTL q) { new UNTIL(this, q) }

        /**
         * Sugar for the "WEAKUNTIL" LTL formula
         */
        public LTL unless(StepPredicate q) { new WEAKUNTIL(this, new NOW(q)) }
        public LTL unless(StepPredicate.Hoare q) { unless(q.stepPredicate()) }
        public LTL unless(LTL q) { new WEAKUNTIL(this, q) }

        /**
         * Sugar for the "AND" LTL formula
         */
        public LTL and(StepPredicate q) { new AND(this, new NOW(q)) }
        public LTL and(StepPredicate.Hoare q) { and(q.stepPredicate()) }
        public LTL and(LTL q) { new AND(this, q) }

        /**
         * Sugar for the "OR" LTL formula
         */
        LTL or(StepPredicate q) { new OR(this, new NOW(q)) }
        LTL or(StepPredicate.Hoare q) { or(q.stepPredicate()) }
        LTL or(LTL q) { new OR(this, q) }

        /**
         * Sugar for implication, encoded with "NOT" and "OR"
         */
        LTL imp(StepPredicate q) { new OR(not(this), new NOW(q)) }
        LTL imp(StepPredicate.Hoare q) { imp(q.stepPredicate()) }
        /**
         * Implication p -> q is labelled as OR(NOT p, q), so it holds at every position where p
         * fails or q holds.
         */
        LTL imp(LTL q) { new OR(not(this), q) }

        /**
         * Gives one label set per step, each already holding TT. An empty sequence yields a
         * zero-length array.
         */
        public Set[] mkInitialLabelledExecution(List<STEP> seq) {
            int N = seq.size()
            Set[] r = new Set[N]
            for (int i = 0; i < N; i++) {
                HashSet label = new HashSet()
                label.add(TT)
                r[i] = label
            }
            return r
        }

        /**
         * Instrumentation is removed before labelling, so positions correspond to the remaining
         * steps only. An empty remaining sequence makes the result false, because position 0 does
         * not exist.
         */
        public boolean valid(Class CUT, Pool pool, SEQ seq) {
            List seq_ = Xutils.removeInstrumentation(seq.steps)
            Set[] labelledExecution = mkInitialLabelledExecution(seq_)
            Set seenSubFormulas = new HashSet()
            this.labelling(CUT, pool, seq_, labelledExecution, seenSubFormulas)

            return labelledExecution.length > 0 && labelledExecution[0].contains(this)
        }
    }

    /**
     * Atomic formula: holds at a position when the step there executes with p.precond and the
     * resulting runtime info passes p.postcond.
     */
    static class NOW extends LTL {
        StepPredicate p
        public NOW(StepPredicate p) {
            this.p = p
        }

        public void labelling(Class CUT, Pool pool, List<STEP> seq, Set[] labelledExecution, Set seenSubFormulas) {
            // Skips the replay if this node or its predicate was already labelled earlier in the
            // same valid call; in the latter case this node takes the positions of its predicate.
            if (seenSubFormulas.contains(p) || seenSubFormulas.contains(this)) {
                for (Set label : labelledExecution) {
                    if (label.contains(p)) {
                        label.add(this)
                    }
                }
                seenSubFormulas.add(this)
                return
            }

            // Resets the pool so the replay starts from an empty object state rather than one left
            // behind by an earlier replay.
            pool.reset()

            STEP_RT_info info
            int k = 0

            for (STEP step : seq) {
                info = Xutils.executeSTEP(CUT, pool, p.precond, step, k)
                // A null result stops the replay. Positions from k onward stay unlabelled, so a
                // NOT over this node holds there.
                if (info == null) {
                    break
                }
                else {
                    // A null postcond means the position is never labelled.
                    if (p.postcond != null && p.postcond.test(info)) {
                        // Both the predicate and the node are added, matching the two entries
                        // recorded in seenSubFormulas below.
                        labelledExecution[k].add(p)
                        labelledExecution[k].add(this)
                    }
                }
                k++
            }

            seenSubFormulas.add(p)
            seenSubFormulas.add(this)
        }
    }

    static class NOT extends LTL {
        LTL p
        public NOT(LTL p) {
            this.p = p
        }

        public void labelling(Class CUT, Pool pool, List<STEP> seq, Set[] labelledExecution, Set seenSubFormulas) {
            // Its operand must be fully labelled first, because absence of p is only meaningful
            // once p has been placed everywhere it holds.
            if (!seenSubFormulas.contains(p)) {
                p.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }

            int N = labelledExecution.length

            // Labels [{p}, {}, {p}] turn into NOT at position 1 only.
            for (int k = 0; k < N; k++) {
                if (!labelledExecution[k].contains(p)) {
                    labelledExecution[k].add(this)
                }
            }

            seenSubFormulas.add(this)
        }
    }

    static class AND extends LTL {
        LTL p1
        LTL p2
        public AND (LTL p1, LTL p2) {
            this.p1 = p1
            this.p2 = p2
        }

        public void labelling(Class CUT, Pool pool, List<STEP> seq, Set[] labelledExecution, Set seenSubFormulas) {
            // Operands are labelled left to right. If both contain NOW nodes, the sequence is
            // replayed once for each.
            if (!seenSubFormulas.contains(p1)) {
                p1.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }
            if (!seenSubFormulas.contains(p2)) {
                p2.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }

            int N = labelledExecution.length

            // Labels [{p1, p2}, {p1}] turn into AND at position 0 only.
            for (int k = 0; k < N; k++) {
                if (labelledExecution[k].contains(p1) && labelledExecution[k].contains(p2)) {
                    labelledExecution[k].add(this)
                }
            }

            seenSubFormulas.add(this)
        }
    }

    static class OR extends LTL {
        LTL p1
        LTL p2
        public OR (LTL p1, LTL p2) {
            this.p1 = p1
            this.p2 = p2
        }

        public void labelling(Class CUT, Pool pool, List<STEP> seq, Set[] labelledExecution, Set seenSubFormulas) {
            if (!seenSubFormulas.contains(p1)) {
                p1.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }
            if (!seenSubFormulas.contains(p2)) {
                p2.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }

            int N = labelledExecution.length

            // Labels [{p1}, {}, {p2}] turn into OR at positions 0 and 2.
            for (int k = 0; k < N; k++) {
                if (labelledExecution[k].contains(p1) || labelledExecution[k].contains(p2)) {
                    labelledExecution[k].add(this)
                }
            }

            seenSubFormulas.add(this)
        }
    }

    static class NEXT extends LTL {
        LTL p
        public NEXT(LTL p) {
            this.p = p
        }

        public void labelling(Class CUT, Pool pool, List<STEP> seq, Set[] labelledExecution, Set seenSubFormulas) {
            if (!seenSubFormulas.contains(p)) {
                p.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }

            int N = labelledExecution.length

            // The loop stops at N-2, so the final position never gets NEXT. With N = 3, positions
            // 0 and 1 are checked against positions 1 and 2.
            for (int k = 0; k < N-1; k++) {
                if (labelledExecution[k+1].contains(p)) {
                    labelledExecution[k].add(this)
                }
            }

            seenSubFormulas.add(this)
        }
    }

    static class UNTIL extends LTL {
        LTL p1
        LTL p2
        public UNTIL(LTL p1, LTL p2) {
            this.p1 = p1
            this.p2 = p2
        }

        public void labelling(Class CUT, Pool pool, List<STEP> seq, Set[] labelledExecution, Set seenSubFormulas) {
            if (!seenSubFormulas.contains(p1)) {
                p1.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }
            if (!seenSubFormulas.contains(p2)) {
                p2.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }

            int N = labelledExecution.length

            // Each scan walks forward from startingIndex while p1 holds and p2 has not yet
            // appeared. If p2 is found at j, every position from startingIndex to j is labelled.
            // If p1 fails first, nothing is labelled. If the end is reached with neither, nothing
            // is labelled and the next start is simply one step later. Labels p1, p1, p2, {} mark
            // positions 0 to 2.
            for (int startingIndex = 0; startingIndex < N; startingIndex++) {
                for (int j = startingIndex; j < N; j++) {
                    if (labelledExecution[j].contains(p2)) {
                        for (int k = startingIndex; k <= j; k++) {
                            labelledExecution[k].add(this)
                        }
                        // The outer increment resumes the scan at j+1. Positions up to j are
                        // already decided, so no valid start is skipped.
                        startingIndex = j
                        break
                    }
                    else if (!labelledExecution[j].contains(p1)) {
                        // Every start from startingIndex to j failed. The scan resumes at j+1,
                        // where p1 may hold again.
                        startingIndex = j
                        break
                    }
                }
            }

            seenSubFormulas.add(this)
        }
    }

    static class WEAKUNTIL extends LTL {
        LTL p1
        LTL p2
        public WEAKUNTIL(LTL p1, LTL p2) {
            this.p1 = p1
            this.p2 = p2
        }

        public void labelling(Class CUT, Pool pool, List<STEP> seq, Set[] labelledExecution, Set seenSubFormulas) {
            if (!seenSubFormulas.contains(p1)) {
                p1.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }
            if (!seenSubFormulas.contains(p2)) {
                p2.labelling(CUT, pool, seq, labelledExecution, seenSubFormulas)
            }

            int N = labelledExecution.length

            for (int startingIndex = 0; startingIndex < N; startingIndex++) {
                // j is declared outside the inner loop so the code after it can tell whether the
                // scan ran off the end without breaking.
                int j
                for (j = startingIndex; j < N; j++) {
                    if (labelledExecution[j].contains(p2)) {
                        for (int k = startingIndex; k <= j; k++) {
                            labelledExecution[k].add(this)
                        }
                        startingIndex = j
                        break
                    }
                    else if (!labelledExecution[j].contains(p1)) {
                        startingIndex = j
                        break
                    }
                }
                // p1 held up to the end of the execution without p2
                if (j == N) {
                    // Unlike UNTIL, a run of p1 that lasts to the end of the sequence satisfies
                    // the formula. Every position in that run is labelled: with labels p1, p1, the
                    // result is positions 0 and 1.
                    for (int k = startingIndex; k < j; k++) {
                        labelledExecution[k].add(this)
                    }
                    // Setting startingIndex to N ends the outer loop, since no later start
                    // remains.
                    startingIndex = j
                }
            }

            seenSubFormulas.add(this)
        }
    }

}
