/*
 * Builds step predicates for querying test suites by splitting each check into a part run before a
 * step and a part run after it. The pre part is a placeholder object whose test method receives
 * the target, step and arguments and stores a verdict in result. The post closure reads that
 * stored verdict, so the pre check must run on a step before its post condition is tested. Hoare
 * and CHoare add a method or constructor name filter to a precondition and then build either an
 * implication or a conjunction from it.
 */
package Evrilix.T3.SuiteUtils.Query

import Evrilix.T3.Sequence.Datatype.STEP
import Evrilix.T3.Sequence.Datatype.STEP_RT_info
import Evrilix.T3.SuiteUtils.Query.State.PreState
import Evrilix.T3.SuiteUtils.Query.State.PostState

import groovy.transform.PackageScope

import java.util.function.Predicate

/**
 * The Class StepPredicate.
 */
class StepPredicate {
   
   /** The precond. */
   MyPreConditionCheckPlaceHolder precond
   
   /** The postcond. */
   Predicate<STEP_RT_info> postcond = {s->true}
   
   /**
    * Creates a StepPredicate with non-trivial precondition. 
    *
    * @param p the p
    * @return the step predicate
    */
   static StepPredicate pre(Predicate<PreState> p) {
      return new StepPredicate(precond : new MyPreConditionCheckPlaceHolder(p))
   }
   
   /**
    * And post.
    *
    * @param q the post condition
    * @return the step predicate
    */
   StepPredicate andPost(Predicate<PostState> q) {
      // Conjunction: if the last precondition check failed, the step fails without evaluating q;
      // otherwise q decides on the post-state.
      postcond = {info->
         if (!precond.result) return false
         return q.test(new PostState(info))
      }
      return this
   }
   
   /** The tt. */
   static Object tt = {s->true}
   
   /**
    * Imp post.
    *
    * @param q the q
    * @return the step predicate
    */
   StepPredicate impPost(Predicate<PostState> q) {
      // Implication: a step whose precondition failed passes vacuously, so a false pre yields true
      // and q is never tested.
      postcond = {info->
         if (!precond.result) return true
         return q.test(new PostState(info))
      }
      return this
   }
   
   /**
    * Hoare triple for (object) method.
    *
    * @param p the precondition
    * @param methodName the method name
    * @param q the postcondition
    * @return the hoare
    */
   static Hoare hoare(Predicate<PreState> p, String methodName, Predicate<PostState> q) {
	   return new Hoare(precond : p, mname : methodName, postcond : q)
   }
   
   /**
    * Hoare triple for constructor.
    *
    * @param p the p
    * @param constrName the constructor name
    * @param q the q
    * @return the c hoare
    */
   static Hoare choare(Predicate<PreState> p, String constrName, Predicate<PostState> q) {
	   // The result is typed as Hoare but is a CHoare, so stepPredicate and antecedent dispatch to
	   // the constructor-matching versions.
	   return new CHoare(precond : p, mname : constrName, postcond : q)
   }
   
   /**
    * The Class MyPreConditionCheckPlaceHolder.
    */
   @PackageScope
   static class MyPreConditionCheckPlaceHolder extends STEP.PreConditionCheckPlaceHolder {
      
      /**
       * Instantiates a new my pre condition check place holder.
       *
       * @param p the precondition
       */
      MyPreConditionCheckPlaceHolder(Predicate<PreState> p) {
         precond = p
      }
      
      /** The precond. */
      Predicate<PreState> precond
      
      /** The state. */
      PreState state = new PreState(tobj : null, step : null, args : null)
      
      /* (non-Javadoc)
       * @see Evrilix.T3.Sequence.Datatype.STEP.PreConditionCheckPlaceHolder#test(java.lang.Object, Evrilix.T3.Sequence.Datatype.STEP, java.lang.Object[])
       */
      public void test(Object targetObj, STEP step, Object... stepArgs) {
         // The same PreState instance is overwritten on every call, so it only reflects the most
         // recent step.
         state.tobj = targetObj
         state.step = step
         state.args = stepArgs
         // The verdict goes into the inherited result field, which the post closures from andPost
         // and impPost read later.
         this.result = precond.test(state)
      }
   }
   
   /**
    * The Class Hoare.
    */
   static class Hoare {
      
      /** The precond. */
      Predicate<PreState> precond
      
      /** The mname. */
      String mname
      
      /** The postcond. */
      Predicate<PostState> postcond
      
   	/**
   	 * Gets the step predicate.
   	 *
   	 * @return the step predicate
   	 */
   	StepPredicate stepPredicate() {
         // The name filter is joined with &&, so steps of other methods fail pre without testing
         // precond, and impPost then lets them pass.
         return pre({s-> s.ofMethod(mname) && precond.test(s)}).impPost(postcond)
      }
      
      /**
       * Antecedent.
       *
       * @return the step predicate
       */
      StepPredicate antecedent() {
         // Keeps only steps of mname that satisfy precond; tt accepts any post-state.
         return pre({s-> s.ofMethod(mname) && precond.test(s)}).andPost(tt)
      }
   }
   
   /**
    * The Class CHoare.
    */
   static class CHoare extends Hoare {
      
      /**
       * Gets the step predicate.
       *
       * @return the step predicate
       */
      StepPredicate stepPredicate() {
         // Same as in Hoare, but it matches constructor names instead of method names.
         return pre({s-> s.ofConstructor(mname) && precond.test(s)}).impPost(postcond)
      }
      
      /**
       * Antecedent.
       *
       * @return the step predicate
       */
      StepPredicate antecedent() {
         return pre({s-> s.ofConstructor(mname) && precond.test(s)}).andPost(tt)
      }
   }
}
