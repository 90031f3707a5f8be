/*
 * Replays sequences over Counter and checks the query jobs: splitting a suite, LTL formulas, step
 * predicates and Hoare triples.
 */
package Evrilix.T3.SuiteUtils.Query

import Evrilix.T3.Pool
import Evrilix.T3.Sequence.Datatype.*
import org.junit.jupiter.api.Test

import static Evrilix.T3.SuiteUtils.Query.SeqPredicate.*
import static Evrilix.T3.SuiteUtils.Query.StepPredicate.*

class LTLQueryTest {

    static CONSTRUCTOR create(int n) {
        new CONSTRUCTOR(con: Counter.getConstructor(int), args: [n] as Object[], isObjectUnderTestCreationStep: true)
    }

    // getMethod gets only the name, so only zero-parameter methods resolve; args go to invoke,
    // which is why call('dec', 5) below makes exec throw IllegalArgumentException instead of
    // recording an exception.
    static METHOD call(String name, Object... args) { new METHOD(method: Counter.getMethod(name), args: args) }

    static SEQ seq(STEP... steps) { new SEQ(steps: steps as List) }

    static StepPredicate at(int n) { pre({ s -> true }).andPost({ s -> s.oUT.n == n }) }

    // Each call replays on a fresh pool unless one is passed in and shared across replays.
    static boolean holds(LTL phi, SEQ sigma, Pool pool = new Pool()) { phi.valid(Counter, pool, sigma) }

    @Test
    void withSplitsSuiteAndChainedWithNarrowsIt() {
        SEQ s1 = seq(create(1), call('inc'), call('dec'), call('dec'))
        SEQ s2 = seq(create(0), call('dec'))
        SEQ s3 = seq(create(1), call('dec'), new INSTRUMENT(), call('dec'))
        SEQ s4 = seq(create(2), call('dec'))
        SUITE suite = new SUITE(Counter.name)
        suite.suite.addAll([s1, s2, s3, s4])

        // Counts after each step: s1 goes 1,2,1,0; s2's dec on 0 throws; s3 goes 1,0 and then its
        // dec throws; s4 goes 2,1. Only s1 and s4 keep every dec normal.
        LTLQuery q = LTLQuery.ltlquery(suite).with(always(hoare({ s -> true }, 'dec', { s -> s.normal() })))
        assert q.suite.suite == [s1, s4]
        assert q.counterExamples.suite == [s2, s3]

        // Chaining keeps only sequences with an inc, and s4 is appended after the earlier
        // counter-examples.
        LTLQuery q2 = q.with(eventually(pre({ s -> s.ofMethod('inc') }).andPost({ s -> true })))
        assert q2.suite.suite == [s1]
        assert q2.counterExamples.suite == [s2, s3, s4]
    }

    @Test
    void formulasAreCheckedOnTheReplayWithoutInstrumentation() {
        // n after each step, INSTRUMENT dropped: 1, 2, 1, 0
        SEQ s = seq(create(1), new INSTRUMENT(), call('inc'), call('dec'), call('dec'))
        StepPredicate nonNegative = pre({ s_ -> true }).andPost({ s_ -> s_.oUT.n >= 0 })

        assert holds(now(at(1)), s) && !holds(now(at(2)), s)
        // Positions run from 0 to 3, so four nexts step past the last one and fail even though n
        // is 0 there.
        assert holds(next(at(2)), s) && !holds(next(next(next(next(at(0))))), s)
        assert holds(not(at(2)), s) && !holds(not(at(1)), s)
        assert holds(eventually(at(0)), s) && !holds(eventually(at(5)), s)
        assert holds(always(nonNegative), s) && !holds(always(at(1)), s)
        assert holds(now(pre({ s_ -> true }).andPost({ s_ -> s_.oUT.n > 0 })).until(at(0)), s)
        // At position 1 n is 2, so at(1) breaks before n reaches 0.
        assert !holds(now(at(1)).until(at(0)), s)
        // unless holds though 5 never comes, because nonNegative holds at every position; until
        // needs the 5 to arrive.
        assert holds(now(nonNegative).unless(at(5)), s) && !holds(now(nonNegative).until(at(5)), s)
        assert holds(now(at(1)).or(at(2)), s) && !holds(now(at(1)).and(at(2)), s)
        // n is 1 at position 0, so at(2) is false there and the implication holds vacuously.
        assert holds(now(at(2)).imp(at(5)), s) && !holds(now(at(1)).imp(at(5)), s)
        // two NOW nodes over one predicate
        assert holds(now(nonNegative).and(next(nonNegative)), s)
    }

    @Test
    void aStepThatCannotRunEndsTheReplay() {
        StepPredicate any = pre({ s -> true }).andPost({ s -> true })
        Pool pool = new Pool()
        assert holds(now(any), seq(create(1), call('inc')), pool)
        // the pool is reset, so a sequence without a constructor finds no object under test
        assert !holds(eventually(any), seq(call('inc')), pool)
        // wrong arguments: the step is logged and the positions from it on stay unlabelled
        SEQ s = seq(create(1), call('dec', 5), call('inc'))
        // Only position 0 is labelled; the assertions need the unlabelled positions to fail any,
        // so always fails and eventually not holds.
        assert holds(now(any), s) && !holds(always(any), s) && holds(eventually(not(any)), s)
    }

    @Test
    void stepPredicatesAndHoareTriples() {
        // dec on 0 throws: the exception is recorded and the replay goes on
        SEQ s = seq(create(0), call('dec'), call('inc'), new UPDATE_FIELD(field: Counter.getField('n'), value: 3))

        // dec on 0 throws before decrementing, so n stays 0 and the dec post-state is not normal.
        assert !holds(always(hoare({ p -> true }, 'dec', { q -> q.normal() })), s)
        assert holds(always(hoare({ p -> true }, 'dec', { q -> q.threw(IllegalStateException) && q.oUT.n == 0 })), s)
        // The assertion requires threw to accept the thrown IllegalStateException as a
        // RuntimeException.
        assert holds(eventually(pre({ p -> p.ofMethod('dec') }).andPost({ q -> q.thrown() && q.threw(RuntimeException) })), s)
        // inc is void, so its call returns null.
        assert holds(always(hoare({ p -> true }, 'inc', { q -> q.retNull() && q.normal() })), s)

        // the precondition sees the receiver before the step runs
        assert holds(eventually(pre({ p -> p.ofMethod('inc') && p.tobj.n == 0 }).andPost({ q -> q.oUT.n == 1 })), s)
        assert holds(always(pre({ p -> p.ofMethod('inc') }).impPost({ q -> q.oUT.n == 1 })), s)
        // impPost only constrains inc positions; andPost demands an inc at every position and
        // fails at the constructor.
        assert !holds(always(pre({ p -> p.ofMethod('inc') }).andPost({ q -> q.oUT.n == 1 })), s)

        // Here x0 matches the constructor's argument 0, and Counter(0) leaves n at 0.
        assert holds(always(choare({ p -> p.x0() == 0 }, 'Counter', { q -> q.oUT.n == 0 })), s)
        assert !holds(always(choare({ p -> true }, 'Counter', { q -> q.oUT.n == 1 })), s)
        assert holds(eventually(pre({ p -> p.ofField('n') && p.x0() == 3 }).andPost({ q -> q.oUT.n == 3 })), s)
    }
}
