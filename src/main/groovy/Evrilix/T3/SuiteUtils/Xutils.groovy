/*
 * Helpers for running test sequences: one copies a step list without its INSTRUMENT steps, the
 * other executes a single step against a pool. When the first step creates a non-null object under
 * test, that object is marked in the pool and recorded in the returned info.
 */
package Evrilix.T3.SuiteUtils

import Evrilix.T3.CONSTANTS
import Evrilix.T3.Pool
import Evrilix.T3.Sequence.Datatype.CONSTRUCTOR
import Evrilix.T3.Sequence.Datatype.INSTRUMENT
import Evrilix.T3.Sequence.Datatype.METHOD
import Evrilix.T3.Sequence.Datatype.STEP
import Evrilix.T3.Sequence.Datatype.STEP_RT_info

import java.util.logging.Logger

public class Xutils {

	//local helper function
	private static boolean isCreationStep(STEP step){
		// Only constructor and method steps can create the object under test; any other step kind
		// yields false.
		if (step instanceof CONSTRUCTOR) return step.isObjectUnderTestCreationStep
		else if (step instanceof METHOD) return step.isObjectUnderTestCreationStep
		else return false
	}

	/** removes from a sequence those execution steps that are used to the deal with instrumentation */
	static public List<STEP> removeInstrumentation(List<STEP> seq){
		List seq2 = []
		for (STEP s in seq)
		  if (!(s instanceof INSTRUMENT)) seq2.add(s)
		seq2
	}

	/** helper that executes a single step of a sequence */
	static public STEP_RT_info executeSTEP(Class CUT, Pool pool, STEP.PreConditionCheckPlaceHolder precondHolder, STEP step, int k) {

		try{
			STEP_RT_info info = step.exec(CUT, pool, precondHolder)
			// Only index 0 may set the object under test, so creation steps later in a sequence
			// leave the pool's marking unchanged.
			if  (k==0 && isCreationStep(step) && info.returnedObj!=null) { //if this is the first object and it is the cut
				pool.markAsObjectUnderTest(info.returnedObj)
				info.objectUnderTest = info.returnedObj
				}
			return info
		}catch(Exception  e){
			StringWriter sw = new StringWriter()
			PrintWriter pw = new PrintWriter(sw)
			e.printStackTrace(pw)
			Logger.getLogger(CONSTANTS.T3loggerName).warning "*** A sequence failed to execute completely!" + step +", throwing "+sw.toString()
			// The stack trace is logged as a warning and null is returned instead of rethrowing,
			// so callers must check for null.
			return null
		}
	}

}
