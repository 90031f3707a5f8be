/*
 * Splits a test suite by an LTL sequence predicate into the sequences that satisfy it and
 * counter-examples. Each with call returns a new query over the satisfying sequences, passing on
 * the same counter-example suite, class under test and pool.
 */
package Evrilix.T3.SuiteUtils.Query

import Evrilix.T3.Pool
import Evrilix.T3.Sequence.Datatype.SEQ
import Evrilix.T3.Sequence.Datatype.SUITE

/** the following class is for test suite queries, i.e. for selecting sequences from a test suite. Note that
 * no explicit "select" query is used.
 * Rather, the intersection between the queried test suite and the new query identifies the selected test suite
 */
class LTLQuery extends Query{

	//methods
	/*
	 * explicit private constructor
	 */
	private LTLQuery(SUITE S, SUITE R, Class CUT, Pool pool){
		this.suite = S
		this.counterExamples = R
		this.CUT = CUT
		this.pool = pool
	}
	LTLQuery(SUITE s){ super(s) }  //construct from SUITE instance
	static public LTLQuery ltlquery(SUITE S){ return  new LTLQuery(S) }  //construct from SUITE instance

	LTLQuery with (Qexpr phi) { //select all those sequences fulfilling the query
	   // The cast throws at runtime unless phi is a SeqPredicate.LTL.
	   SeqPredicate.LTL ltl = (SeqPredicate.LTL)phi
	   SUITE result = new SUITE(suite.CUTname)
	   for (SEQ sigma : suite.suite)
	       	if (ltl.valid(CUT, pool, sigma)) 
		     result.suite.add(sigma)
		 else
		     counterExamples.suite.add(sigma)
	   // Chained with calls keep adding to the one shared counter-example suite.
	   return new LTLQuery(result, counterExamples, CUT, pool)
	}

}
