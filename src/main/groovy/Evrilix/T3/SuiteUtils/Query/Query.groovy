/*
 * The base of suite queries: the queried suite, the counter-examples found so far, the class under
 * test loaded from the suite's CUTname, and the pool that replays its sequences.
 */
package Evrilix.T3.SuiteUtils.Query

import Evrilix.T3.Pool
import Evrilix.T3.Sequence.Datatype.SUITE

abstract class Query {
    SUITE suite
    SUITE counterExamples
    Class CUT
    Pool pool

    protected Query() {}

    Query(SUITE s) {
        suite = s
        counterExamples = new SUITE(s.CUTname)
        CUT = Class.forName(s.CUTname)
        pool = new Pool()
    }
}
