/*
 * Adds the runtime class of every visited node, leaves and composites alike, to the ClassSet
 * passed in.
 */
package obrilia;

import java.util.List;

final class ClassCollector extends TreeWalker {

    final ClassSet classes;

    ClassCollector(ClassSet classes) {
        this.classes = classes;
    }

    @Override
    protected void visitNode(Expression2 node, List path) {
        Class c = node.getClass();
        classes.add(c);
    }

}
