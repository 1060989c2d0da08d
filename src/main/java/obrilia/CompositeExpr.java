/*
 * Base for expression nodes that hold an ordered list of child expressions; it owns that list and
 * runs the shared simplification loop. Every constructor argument passes through addChild2, which
 * checks size and bool rules, may drop duplicates and copies any child that already has a parent.
 * simplified() calls replaceChildren again and again until a pass returns the same instance. Each
 * pass simplifies the children first. For ExpressionRewriter subclasses it then sorts, removes
 * neutral elements, detects a total element and promotes a lone child, then folds Expression
 * children, and finally hands the result to the subclass's simplifyImpl. Results are tied to their
 * source by addEqualTrait and frozen through the marked flag.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class CompositeExpr extends Expression2 {
   private static final Logger log;
   private static final boolean debugSimplify;
   private static final boolean trackChanges = false;
   private static final boolean allowReplace = true;
   /**
    * Children in insertion order; outside code sees them only through the unmodifiable getChildren
    * view, and only appendChild and sortChildList change them.
    */
   private final List children = new ArrayList();
   /**
    * Collects each CompositeExpr subclass that reached simplifyImpl, filled by trackSimplify.
    */
   private static final ClassSet tracker;

   protected CompositeExpr(Expression2... args) {
      for(Expression2 z : args) {
         this.addChild2(z);
      }

      // Varargs construction needs at least one child; this is checked only when assertions are
      // enabled.
      this.assertNonEmpty();
   }

   protected CompositeExpr(Collection children) {
      Iterator it = children.iterator();

      while(it.hasNext()) {
         Expression2 expr = (Expression2)it.next();
         this.addChild2(expr);
      }

      // A NodeList argument may be empty, so the non-empty check is skipped for it.
      if(!(children instanceof NodeList)) {
         this.assertNonEmpty();
      }

   }

   private void assertNonEmpty() {
      assert this.childCount() > 0;

   }

   /**
    * Joins two leading operands and a varargs tail into one list, keeping their order; e.g. (a, b,
    * [c, d]) gives [a, b, c, d].
    */
   protected static Collection argsOf(Expression2 arg1, Expression2 arg2, Expression2[] args) {
      ArrayList ret = new ArrayList();
      ret.add(arg1);
      ret.add(arg2);
      ret.addAll(Arrays.asList(args));
      return ret;
   }

   private void addChild2(Expression2 child) {
      assert child != null : "addChild(null)";

      // A sizeable child must carry a size before it joins a parent; the message text is built
      // inside try blocks in case toString throws.
      if(isSizeable(child) && child.size == null) {
         String childText;
         try {
            childText = child.toString();
         } catch (Throwable e) {
            childText = child.getClass().getName();
         }

         String meText;
         try {
            meText = this.toString();
         } catch (Throwable e) {
            meText = child.getClass().getName();
         }

         assert false : "addChild: child has no trait. Child=" + childText + " me=" + meText;
      }

      // Bool rules follow the subclass's ChildrenKind: Bit children are barred from NO_BOOLS nodes
      // and required in ONLY_BOOLS nodes.
      if(this.getChildrenKind() == ChildrenKind.CHILDREN_NO_BOOLS) {
         assert child.size != TypeKind.Bit;
      }

      if(this.getChildrenKind() == ChildrenKind.CHILDREN_ONLY_BOOLS) {
         assert child.size == TypeKind.Bit;
      }

      // When duplicates are not allowed, a child equal to one already present is reported to
      // Context2 instead of being added; contains uses the structural equals below.
      if(this.allowDuplicates() || !this.children.contains(child)) {
         this.appendChild(child);
      } else {
         Context2.instance.noteDuplicate(child);
      }

   }

   protected boolean allowDuplicates() {
      return true;
   }

   private void appendChild(Expression2 z) {
      // A child that already has a parent is replaced by its copy, so a node is never shared
      // between two parents.
      if(z.parent != null) {
         z = z.copy();
         assert z.parent == null;
      }

      z.setParent(this);
      this.children.add(z);
      // The child and this node are both annotated with this node as source only after the child
      // is attached.
      z.annotate(this, (String)null);
      this.annotate(this, (String)null);
   }

   public final int childCount() {
      return this.children.size();
   }

   @Nonnull
   public final Expression2 getChild(int ind) {
      Expression2 ret = (Expression2)this.children.get(ind);

      assert ret != null;

      return ret;
   }

   public final Expression2 getArg(int ind) {
      return getChild(ind);
   }

   @Override
   public final boolean equals(Object o) {
      // Comparing with null or with something that is not an Expression2 fails an assertion
      // instead of returning false.
      assert o != null;

      assert o instanceof Expression2 : o.getClass();

      // Equality is structural and depends on order: the same concrete class and equal children at
      // every index, so op(a, b) and op(b, a) differ until sortChildren orders them alike.
      if(this.getClass() != o.getClass()) {
         return false;
      } else {
         CompositeExpr other = (CompositeExpr)o;
         if(other.childCount() != this.childCount()) {
            return false;
         } else {
            for(int i = 0; i < this.childCount(); ++i) {
               if(!this.getChild(i).equals(other.getChild(i))) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   @Override
   public final Expression2 simplified() {
      // A marked node is already a fixed point and is returned unchanged.
      if(this.marked) {
         return this;
      } else {
         // The watchdog action covers the whole loop and is ended in finally, even when a pass
         // throws.
         long id = ActionWatchdog.startAction(2000L, new SimplifyDescriptor(this, this));

         Expression2 result;
         try {
            Expression2 prev = this;
            List l = new ArrayList();

            // simplify until a fixed point is reached
            while(true) {
               // replaceChildren pushes each node onto l and removes it before returning, so l is
               // empty between passes.
               assert l.isEmpty();

               // The loop ends only when a pass returns the identical instance; a node rebuilt
               // once and then stable takes two passes.
               Expression2 next = prev.replaceChildren(l);
               if(prev == next) {
                  result = next;
                  break;
               }

               prev = next;
            }
         } finally {
            ActionWatchdog.endAction(id);
         }

         // Once marked, the result makes later simplified and replaceChildren calls return at
         // once.
         result.marked = true;
         return result;
      }
   }

   /**
    * Subclass rewrite of the node left after the generic steps; it returns the node itself when no
    * rule applies, and list holds the nodes currently being simplified.
    */
   protected abstract Expression2 simplifyImpl(List list);

   @Override
   final Expression2 replaceChildren(List list) {
      if(this.marked) {
         return this;
      } else {
         this.validate();
         if(debugSimplify) {
         }

         // This node stays on list while its children and simplifyImpl run, so list holds the
         // chain of nodes being simplified, from the outermost down.
         list.add(this);
         // The work uses a copy of the child list inside ExprWrapper, which holds either items or
         // one replacement node plus a dirty flag; this node's own children are not changed here.
         ExprWrapper c = new ExprWrapper(new ArrayList(this.getChildren()));
         this.simplifyChildren(c, list);
         // Order matters: neutral removal runs on sorted items, a total element discards the
         // items, and promoteOnlyChild sees only what the earlier steps left.
         if(this.isAssociative()) {
            sortChildren(c);
            this.removeNeutral(c);
            this.findTotalElement(c);
            this.promoteOnlyChild(c);
         }

         // items is null once a total element or a lone child has become c.node, and number
         // folding is then skipped.
         if(c.items != null) {
            this.combineNumbers(c);
         }

         Expression2 ret2;
         // A dirty item list is rebuilt into a new node of the same class, a dirty single node
         // replaces this one, and otherwise this node is kept.
         if(c.items != null && c.dirty) {
            ret2 = this.rebuild(c.items);
         } else if(c.node != null && c.dirty) {
            ret2 = c.node;
         } else {
            ret2 = this;
         }

         if(debugSimplify) {
         }

         Expression2 ret3 = this.simplifyNode(list, ret2);
         // When simplifyImpl returned another node, that node takes this node's traits and
         // annotation, and listeners are told through onEqualAdded.
         if(ret3 != this) {
            this.addEqualTrait(ret3);
            ret3.annotate(this, (String)null);
            ret3.validate();
            this.onEqualAdded(this, ret3);
         }

         list.remove(this);
         if(debugSimplify) {
         }

         return ret3;
      }
   }

   private void simplifyChildren(ExprWrapper c, List list) {
      for(int i = 0; i < c.items.size(); ++i) {
         Expression2 oldChild = (Expression2)c.items.get(i);
         oldChild.validate();
         Expression2 newChild = oldChild.replaceChildren(list);
         if(oldChild != newChild) {
            c.items.set(i, newChild);
            oldChild.addEqualTrait(newChild);
            newChild.validate();
            c.markDirty("child.simplify returned different value " + oldChild + " vs " + newChild);
         }
      }

      // After any child changed, nodes that forbid duplicates drop them through a HashSet; this
      // loses child order, which sortChildren then re-sorts for associative nodes.
      if(c.dirty && !this.allowDuplicates()) {
         c.items = new ArrayList(new HashSet(c.items));
      }

   }

   private Expression2 simplifyNode(List list, Expression2 ret2) {
      Expression2 ret3;
      // A marked node is final, so its simplifyImpl is not run; results that are not composite
      // pass through unchanged.
      if(ret2.marked) {
         ret3 = ret2;
      } else {
         this.trackSimplify();
         if(ret2 instanceof CompositeExpr) {
            CompositeExpr rc = (CompositeExpr)ret2;
            ret3 = rc.simplifyImpl(list);
         } else {
            ret3 = ret2;
         }
      }

      return ret3;
   }

   /**
    * Called only for associative nodes, so the cast holds; each Expression child accepted by
    * matchesLeft is removed, e.g. [x, n, n] becomes [x].
    */
   private void removeNeutral(ExprWrapper c) {
      ExpressionRewriter z = (ExpressionRewriter)this;
      Expression2 neutral = null;
      Iterator it = c.items.iterator();

      while(it.hasNext()) {
         Expression2 child = (Expression2)it.next();
         if(child instanceof Expression && z.matchesLeft((Expression)child)) {
            neutral = child;
            it.remove();
            c.markDirty("neutral children removed");
         }
      }

      // keep one neutral element if nothing else is left
      if(c.items.isEmpty()) {
         if(neutral == null) {
            throw new RuntimeException();
         }

         c.items.add(neutral);
      }

   }

   /**
    * A child accepted by matchesRight stands for the whole node, so the item list is dropped and
    * that child becomes the result; at most one such child is expected.
    */
   private void findTotalElement(ExprWrapper c) {
      ExpressionRewriter z = (ExpressionRewriter)this;
      Expression2 ret = null;

      for(Object item : c.items) {
         Expression2 child = (Expression2)item;
         if(child instanceof Expression && z.matchesRight((Expression)child)) {
            assert ret == null : "Two total elements in " + this + " children=" + c.items;

            ret = child;
         }
      }

      if(ret != null) {
         c.items = null;
         c.node = ret;
         c.markDirty("found total element");
      }

   }

   /**
    * A single remaining child replaces the node, e.g. op(x) becomes x.
    */
   private void promoteOnlyChild(ExprWrapper c) {
      if(c.items != null && c.items.size() == 1) {
         c.node = (Expression2)c.items.get(0);
         c.items = null;
         c.markDirty("promoted the only child");
      }

   }

   /**
    * Expression children are the foldable ones; all other children are kept as they are.
    */
   private void combineNumbers(ExprWrapper c) {
      ArrayList nonNumbers = new ArrayList();
      ArrayList numbers = new ArrayList();

      for(Object item : c.items) {
         Expression2 child = (Expression2)item;
         if(child instanceof Expression) {
            numbers.add((Expression)child);
         } else {
            nonNumbers.add(child);
         }
      }

      Expression2 newChild;
      // When every child is foldable, collapseNumbers may supply the whole result; its default
      // returns this, which means no change.
      if(nonNumbers.isEmpty()) {
         newChild = this.collapseNumbers(numbers);
         if(newChild != this) {
            newChild.addEqualTrait(this);
            newChild.validate();
            c.items = null;
            c.node = newChild;
            c.markDirty("got an expression for all numbers");
            return;
         }
      }

      // Associative nodes with two or more foldable children fold them into one value: [x, 2, 3]
      // becomes [x, r] with r = apply(2, 3), and [2, 3] becomes r alone.
      if(this.isAssociative() && numbers.size() > 1) {
         newChild = this.pairwiseReduce(numbers);
         if(newChild != null) {
            if(nonNumbers.isEmpty()) {
               c.node = newChild;
               c.items = null;
               c.markDirty("got an expression for all numbers by pairwise reduction");
            } else {
               // The folded value goes after the children that could not be folded.
               nonNumbers.add(newChild);
               c.items.clear();
               c.items.addAll(nonNumbers);
               c.markDirty("combined at least two numbers");
            }
         }
      }

   }

   /**
    * The items are replaced by the sorted list only when some position holds a different instance,
    * so dirty is set only when the order really changes.
    */
   private static void sortChildren(ExprWrapper c) {
      List sorted = new ArrayList(c.items);
      Collections.sort(sorted, COMPARATOR);

      for(int i = 0; i < sorted.size(); ++i) {
         Expression2 e1 = (Expression2)c.items.get(i);
         Expression2 e2 = (Expression2)sorted.get(i);
         if(e1 != e2) {
            // Instances that trade places are expected never to be structurally equal.
            assert !e1.equals(e2);

            c.items.clear();
            c.items.addAll(sorted);
            c.markDirty("children order changed");
            break;
         }
      }

   }

   /**
    * Builds a node of the same concrete class through NodeFactory, so every subclass must be
    * creatable by the factory from a collection of children.
    */
   private Expression2 rebuild(List children) {
      CompositeExpr n = (CompositeExpr)NodeFactory.INSTANCE.newNodeFromCollection(this.getClass(), children);
      n.addEqualTrait(this);
      n.validate();
      return n;
   }

   /**
    * Folds from the left with apply: [a, b, c] gives apply(apply(a, b), c).
    */
   private Expression2 pairwiseReduce(List list) {
      ExpressionRewriter self = (ExpressionRewriter)this;
      Expression ret = (Expression)list.get(0);

      for(int i = 1; i < list.size(); ++i) {
         Expression right = (Expression)list.get(i);
         ret = self.apply(ret, right);
      }

      ret.addEqualTrait(this);
      return ret;
   }

   /**
    * Hook for subclasses to fold a list that holds only Expression children; returning this means
    * no fold.
    */
   protected Expression2 collapseNumbers(List list) {
      return this;
   }

   private void trackSimplify() {
      tracker.add(this.getClass());
   }

   /**
    * Test that ignores order, using size and contains; with repeated children, [a, a, b] against
    * [a, b, b] passes because only membership and count are compared.
    */
   protected final boolean sameChildren(List unorderedChildren) {
      if(this.childCount() != unorderedChildren.size()) {
         return false;
      } else {
         for(int i = 0; i < this.childCount(); ++i) {
            if(!unorderedChildren.contains(this.getChild(i))) {
               return false;
            }
         }

         return true;
      }
   }

   @Override
   public final int hashCode() {
      // The class hash XORed with the child hashes agrees with equals; XOR ignores order, and two
      // equal children cancel, so op(a, a) hashes like a node with no children.
      int h = this.getClass().hashCode();

      for(int i = 0; i < this.childCount(); ++i) {
         h ^= this.getChild(i).hashCode();
      }

      return h;
   }

   @Override
   protected final Expression2 replaceImpl(Map map, BinaryFolder folder) {
      // A node found as a key in map is replaced whole, and its children are not visited.
      Expression2 replacement = (Expression2)map.get(this);
      if(replacement != null) {
         Expression2 ret2;
         // With a folder, its combine result is used and null means keep this node; without one, a
         // copy of the map value is returned, so the value itself is not reused.
         if(folder != null) {
            ret2 = folder.combine(this, replacement);
            if(ret2 == null) {
               return this;
            }

            replacement.addEqualTrait(this);
         } else {
            replacement.addEqualTrait(this);
            ret2 = replacement.copy();
         }

         ret2.addEqualTrait(this);
         this.onEqualAdded(this, ret2);
         return ret2;
      } else {
         // Otherwise the children are replaced recursively, and a new node is built only if at
         // least one child came back as a different instance.
         List l = new ArrayList();
         boolean differs = false;

         for(int i = 0; i < this.childCount(); ++i) {
            Expression2 oldChild = this.getChild(i);
            Expression2 newChild = oldChild.replaceImpl(map, folder);
            if(oldChild == newChild) {
               l.add(oldChild);
            } else {
               differs = true;
               // Each changed child is copied and the copy marked equal to both the old and the new
               // version.
               Expression2 copied = newChild.copy();
               copied.addEqualTrait(newChild);
               copied.addEqualTrait(oldChild);
               l.add(copied);
            }
         }

         if(!differs) {
            return this;
         } else {
            CompositeExpr ret = (CompositeExpr)NodeFactory.INSTANCE.newNodeFromCollection(this.getClass(), l);
            ret.addEqualTrait(this);
            this.onEqualAdded(this, ret);
            return ret;
         }
      }
   }

   @Override
   public boolean isAlwaysTrue() {
      return false;
   }

   @Override
   public boolean isAlwaysFalse() {
      return false;
   }

   @Override
   public final boolean isTrueCondition() {
      for(int i = 0; i < this.childCount(); ++i) {
         if(this.getChild(i).hasTrueResult()) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final boolean isFalseCondition() {
      for(int i = 0; i < this.childCount(); ++i) {
         if(this.getChild(i).hasFalseResult()) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final boolean dependsOn(Expression2 child) {
      if(this.equals(child)) {
         return true;
      } else {
         for(int i = 0; i < this.childCount(); ++i) {
            if(this.getChild(i).dependsOn(child)) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public final boolean isNormalized() {
      // A Load counts as normalized by itself; any other node counts when at least one child is
      // normalized.
      if(this instanceof Load) {
         return true;
      } else {
         for(int i = 0; i < this.childCount(); ++i) {
            if(this.getChild(i).isNormalized()) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public final void normalize() {
      // Top-down: this node is marked complete before its children.
      this.markComplete();

      for(int i = 0; i < this.childCount(); ++i) {
         this.getChild(i).normalize();
      }

   }

   /**
    * Pre-order: the node is pushed before its children, left to right.
    */
   @Override
   public final void accept(ValueList stack) {
      stack.add(this);

      for(int i = 0; i < this.childCount(); ++i) {
         this.getChild(i).accept(stack);
      }

   }

   /**
    * Counts this node plus the count of every child; op(a, b) with children that each count 1
    * gives 3.
    */
   @Override
   public int countOperands(boolean normalized) {
      int ret = 1;

      for(int i = 0; i < this.childCount(); ++i) {
         ret += this.getChild(i).countOperands(normalized);
      }

      return ret;
   }

   /**
    * Associativity means implementing ExpressionRewriter, whose matchesLeft, matchesRight and
    * apply drive the neutral, total and folding steps.
    */
   public final boolean isAssociative() {
      return this instanceof ExpressionRewriter;
   }

   public abstract ChildrenKind getChildrenKind();

   public abstract ArityKind arity();

   @Override
   public final Expression2 copy() {
      List ch = new ArrayList();

      for(Object item : this.getChildren()) {
         Expression2 expression2 = (Expression2)item;
         ch.add(expression2.copy());
      }

      CompositeExpr ret = (CompositeExpr)NodeFactory.INSTANCE.newNodeFromCollection(this.getClass(), ch);
      this.addEqualTrait(ret);
      ret.marked = this.marked;
      ret.annotate(this, (String)null);
      return ret;
   }

   @Override
   public void validate() {
      this.checkSize();

      for(Object item : this.children) {
         Expression2 child = (Expression2)item;
         child.validate();
      }

   }

   @Override
   public void checkSize() {
      super.checkSize();
      // Only the listed node classes require every child to have this node's size; the others run
      // only the base check.
      if(this.hasSizedChildren()) {
         this.verifyChildSizes();
      }

   }

   private boolean hasSizedChildren() {
      return this instanceof AddNode || this instanceof Subtract || this instanceof NegExpr || this instanceof Not || this instanceof AndExpression || this instanceof Or || this instanceof XorExpression || this instanceof NaryExpr || this instanceof Phi || this instanceof AssociativeOp || this instanceof SimplifyingBinaryExpr || this instanceof BinaryOp || this instanceof SignedMarker || this instanceof UnsignedMarker;
   }

   private void verifyChildSizes() {
      for(Object item : this.getChildren()) {
         Expression2 child = (Expression2)item;
         // Sizes are compared by identity, and any mismatch throws with both nodes in the message.
         if(this.size != child.size) {
            throw new RuntimeException("The Node has size " + this.size + " while its child has " + child.size + " NODE=" + this + " CHILD=" + child);
         }
      }

   }

   public List getChildren() {
      return Collections.unmodifiableList(this.children);
   }

   /**
    * Distributes this operation over one Ternary child: op(c ? a : b, x) becomes c ? op(a, x) :
    * op(b, x), with both branches simplified and the branch value placed first; returns null when
    * no child is a Ternary, and a second one fails an assertion.
    */
   protected Expression2 expandConditional() {
      Ternary t = null;
      ArrayList nonternary = new ArrayList();

      for(Object item : this.getChildren()) {
         Expression2 child = (Expression2)item;
         if(child instanceof Ternary) {
            Ternary ternary = (Ternary)child;

            assert t == null;

            t = ternary;
         } else {
            nonternary.add(child);
         }
      }

      if(t == null) {
         return null;
      } else {
         ArrayList thenArgs = new ArrayList(Arrays.asList(new Expression2[]{t.getChild(1)}));
         thenArgs.addAll(nonternary);
         CompositeExpr thenNode = (CompositeExpr)NodeFactory.INSTANCE.newNodeFromCollection(this.getClass(), thenArgs);
         thenNode.addEqualTrait(this);
         Expression2 thenValue = thenNode.simplified();
         List elseArgs = FileUtils.listOf(new Expression2[]{t.getChild(2)});
         elseArgs.addAll(nonternary);
         CompositeExpr elseNode = (CompositeExpr)NodeFactory.INSTANCE.newNodeFromCollection(this.getClass(), elseArgs);
         elseNode.addEqualTrait(this);
         Expression2 elseValue = elseNode.simplified();
         Ternary root = new Ternary(t.getChild(0), thenValue, elseValue);
         root.addEqualTrait(this);
         thenValue.addEqualTrait(elseValue);
         thenValue.addEqualTrait(root);
         return root;
      }
   }

   /**
    * Sorts the real child list in place, unlike sortChildren, which works on a wrapper copy.
    */
   protected void sortChildList() {
      Collections.sort(this.children, COMPARATOR);
   }

   /**
    * Returns a fresh instance of the first UndefinedExpression child's class, else of the first
    * NullaryExpression child's class, else null; an UndefinedExpression wins even when a
    * NullaryExpression comes earlier.
    */
   @Nullable
   protected Expression2 findIdentity() {
      for(Object item : this.getChildren()) {
         Expression2 child = (Expression2)item;
         if(child instanceof UndefinedExpression) {
            return this.newInstanceOf(child);
         }
      }

      for(Object item : this.getChildren()) {
         Expression2 child = (Expression2)item;
         if(child instanceof NullaryExpression) {
            return this.newInstanceOf(child);
         }
      }

      return null;
   }

   private Expression2 newInstanceOf(Expression2 identity) {
      Expression2 ret;
      try {
         // Uses the no-argument constructor through reflection, and any failure is rethrown
         // unchecked.
         ret = (Expression2)identity.getClass().newInstance();
      } catch (Exception e) {
         throw FileUtils.asRuntimeException(e);
      }

      ret.addEqualTrait(this);
      return ret;
   }

   @Override
   public int complexity() {
      // Adds one per node over the whole tree; op(a, op(b, c)) with leaves of 1 gives 5.
      int ret = 1;

      for(Object item : this.children) {
         Expression2 expr = (Expression2)item;
         ret += expr.complexity();
      }

      return ret;
   }

   static {
      log = Logger.forClass(CompositeExpr.class);
      // Simplification debugging is on when the debuglevel_simplify level is above zero.
      debugSimplify = SystemProperties.getLevel("debuglevel_simplify") > 0;
      tracker = new ClassSet();
   }

}
