/*
 * Builds a small suite over java.awt.Point by hand and runs the library's query jobs on it.
 */
import Evrilix.T3.Sequence.Datatype.*
import Evrilix.T3.SuiteUtils.Query.State.PostState
import Evrilix.T3.SuiteUtils.Query.LTLQuery
import Evrilix.T3.Pool
import Evrilix.T3.SuiteUtils.Xutils
import java.awt.Point
import static Evrilix.T3.SuiteUtils.Query.SeqPredicate.*
import static Evrilix.T3.SuiteUtils.Query.StepPredicate.*
import static Evrilix.T3.SuiteUtils.Query.Equation.clause

def create = { int x, int y -> new CONSTRUCTOR(con: Point.getConstructor(int, int), args: [x, y] as Object[], isObjectUnderTestCreationStep: true) }
def translate = { int dx, int dy -> new METHOD(method: Point.getMethod('translate', int, int), args: [dx, dy] as Object[]) }
def setX = { int x -> new UPDATE_FIELD(field: Point.getField('x'), value: x) }

SUITE suite = new SUITE('java.awt.Point')
suite.suite << new SEQ(steps: [create(1, 1), translate(2, 0), new INSTRUMENT(), setX(5)])
suite.suite << new SEQ(steps: [create(1, 1), translate(-3, 0), translate(1, 1)])
suite.suite << new SEQ(steps: [create(0, 0), setX(-1), translate(0, 2)])

// 1. Sequences where every translate keeps x non-negative, then those that also never set x below 0.
def q = LTLQuery.ltlquery(suite).with(always(hoare({ s -> true }, 'translate', { s -> s.oUT.x >= 0 })))
println "always(hoare translate keeps x >= 0): ${q.suite.suite.size()} satisfy, ${q.counterExamples.suite.size()} counter-examples"
def q2 = q.with(always(pre({ s -> s.ofField('x') }).impPost({ s -> s.x0() >= 0 })))
println "chained with x never set below 0: ${q2.suite.suite.size()} satisfy, ${q2.counterExamples.suite.size()} counter-examples"

// 2. On the second sequence: x stays positive until some translate moves it below 0.
def phi = now(pre({ s -> true }).andPost({ s -> s.oUT.x > 0 })).until(pre({ s -> s.ofMethod('translate') }).andPost({ s -> s.oUT.x < 0 }))
println "x > 0 until a translate makes x < 0, on sequence 2: ${phi.valid(Point, new Pool(), suite.suite[1])}"
println "eventually x == 5, on sequence 1: ${eventually(pre({ s -> true }).andPost({ s -> s.oUT.x == 5 })).valid(Point, new Pool(), suite.suite[0])}"

// 3. An equation between two call patterns, with a projection of the post-state.
def eq = (clause('translate(dx,dy); translate(*,dy)') >> { PostState s -> s.oUT.y }).equiv(clause('translate(dx,*)'))
println "equation: ${eq.show()}"
def info = Xutils.executeSTEP(Point, new Pool(), null, create(4, 2), 0)
println "left projection of the post-state of new Point(4, 2): ${eq.lhsPj.apply(new PostState(info))} (hash of the dump of getY(), 2.0)"
