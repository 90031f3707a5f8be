/*
 * Compares states by a deep string dump. StrDump writes plain values as they are, the elements of
 * arrays, collections and maps (of sets and maps in sorted order), and other objects as their class
 * name with their fields, recursively; an object met again on its own path is cut as a cycle. No
 * identity hash goes into a dump, so two objects of equal state dump equal. Fields that Java does
 * not open to reflection are left to the class's own toString, or to its name where it has none.
 */
package Evrilix.T3.Oracle

import java.lang.reflect.Array
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class StrDumpEqOracle {

    static String StrDump(Object o) {
        return dump(o, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()))
    }

    private static String dump(Object o, Set path) {
        if (o == null) return 'null'
        Class c = o.getClass()
        if (o instanceof String || o instanceof GString) return '"' + o + '"'
        if (o instanceof Number || o instanceof Boolean || o instanceof Character || o instanceof Enum || o instanceof Class)
            return o.toString()
        if (!path.add(o)) return '<cycle ' + c.name + '>'
        try {
            if (c.isArray())
                return '[' + (0..<Array.getLength(o)).collect { dump(Array.get(o, it), path) }.join(', ') + ']'
            if (o instanceof Set)
                return c.name + '[' + o.collect { dump(it, path) }.sort().join(', ') + ']'
            if (o instanceof Collection)
                return c.name + '[' + o.collect { dump(it, path) }.join(', ') + ']'
            if (o instanceof Map)
                return c.name + '{' + o.collect { k, v -> dump(k, path) + '=' + dump(v, path) }.sort().join(', ') + '}'
            List<Field> fields = []
            for (Class k = c; k != null; k = k.superclass)
                fields.addAll(k.declaredFields.findAll { !(it.modifiers & (Modifier.STATIC | Modifier.TRANSIENT)) && !it.synthetic })
            if (!fields.every { it.trySetAccessible() })
                return c.getMethod('toString').declaringClass == Object ? c.name : o.toString()
            return c.name + '{' + fields.collect { it.name + '=' + dump(it.get(o), path) }.join(', ') + '}'
        } finally {
            path.remove(o)
        }
    }
}
