/*
 * Wraps one test step's state for queries. PreState holds the receiver, the step and its
 * arguments, with predicates that check the step's kind and name. A name check on a step of
 * another kind returns false. PostState fills these fields from a STEP_RT_info record and adds the
 * object under test, the return value and any exception.
 */
package Evrilix.T3.SuiteUtils.Query

import Evrilix.T3.Sequence.Datatype.CONSTRUCTOR
import Evrilix.T3.Sequence.Datatype.METHOD
import Evrilix.T3.Sequence.Datatype.STEP
import Evrilix.T3.Sequence.Datatype.STEP_RT_info
import Evrilix.T3.Sequence.Datatype.UPDATE_FIELD

class State {
  static class PreState {
    Object tobj
    STEP step
    Object[] args
    /**
     * Indexes args directly, so this throws when the step has fewer arguments.
     */
    def x0(){ return args[0] }
    def x1(){ return args[1] }
    def x2(){ return args[2] }
    def x3(){ return args[3] }
    boolean ofMethod(String name){
      if(step instanceof METHOD)
        return step.method.getName().equals(name)
      else return false
    }
    boolean ofConstructor(String name){
      if(step instanceof CONSTRUCTOR)
        // Only the simple class name is compared, so "Foo" matches a constructor of any class
        // named Foo in any package.
        return step.con.getDeclaringClass().getSimpleName().equals(name)
      else return false
    }
    boolean ofField(String name){
      if(step instanceof UPDATE_FIELD)
        return step.field.getName().equals(name)
      else return false
    }
  }

  static class PostState extends PreState {
    def oUT
    def retval
    def exc
    PostState(STEP_RT_info info){ tobj=info.receiverObj; oUT = info.objectUnderTest; step = info.step
      args=info.args; retval = info.returnedObj; exc=info.exc }
    boolean normal(){ return exc ==null }
    boolean thrown(){ return exc !=null }
    /**
     * Uses isInstance, so an exception of a subclass of E also counts.
     */
    boolean threw(Class E){ return exc !=null && E.isInstance(exc) }
    boolean retNull(){ return retval == null }
  }
}
