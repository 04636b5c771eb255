package kd.fi.bd.util.iterators.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.iterators.IDataTreeIterator;

/**
 * Tree Model Iterator, object can be translated into a tree mode and running
 * in Depth-First order.
 * <p>
 * This iterator resolves the next node based on the child iterators
 * provided by {@link IDataTreeIterator}; when no more tree node is available,
 * method hasNext() will return False.
 * </p>
 *
 */
public class IDataTreeModelIterator implements Iterator<Object> {

    /**
     * Stack of iterators; the key is true for leaf iterators whose elements are returned and false
     * for iterators over child tree nodes.
     */
    private Deque<PairTuple<Boolean, Iterator>> iteratorStack;

    private boolean canMoveNext = false;

    public IDataTreeModelIterator() {
        this.iteratorStack = new ArrayDeque<>();
    }

    public IDataTreeModelIterator(IDataTreeIterator rootTreeIterator, Object... params) {
        this();
        this.reset(rootTreeIterator, params);
    }

    public void reset(IDataTreeIterator rootTreeIterator, Object... params) {
        this.iteratorStack.clear();
        if (rootTreeIterator == null) {
            this.canMoveNext = false;
        } else {
            // Only a tree with at least one non-empty leaf path can be iterated.
            this.canMoveNext = this.pushChildIteratorToStack(this.parseValidTreeIterator(rootTreeIterator))!= null;
        }
    }

    @Override
    public boolean hasNext() {
        if (iteratorStack.isEmpty()) {
            return false;
        } else if (iteratorStack.peek().getKey() && iteratorStack.peek().getValue().hasNext()) {
            return true;
        }
        // Pop last value from stack and verify if it had any next-element or not,
        // if it only a finished ROW, will pop it immediately and repeat process.
        return (this.canMoveNext = this.pushChildIteratorToStack(this.getNextValidIterator()) != null);
    }

    /**
     * Skips null nodes and nodes with missing or empty children; returns the last iterator
     * examined, which may be empty if the source runs out.
     */
    private Iterator<?> getNextValidIteratorFromTreeIterator(Iterator<IDataTreeIterator> srcIterator) {
        Iterator<?> iteratorBuf = null;
        IDataTreeIterator buf;
        while (srcIterator.hasNext()) {
            if ((buf = srcIterator.next()) != null && (
                    iteratorBuf = buf.getChildIterator())!= null
                    && iteratorBuf.hasNext()) {
                break;
            }
        }
        return iteratorBuf;
    }

    /**
     * Tree routing operation, search deep first for next element while tree structure presented!
     *
     * @return next iterator from stack, had pop first!
     */
    protected LinkedList<PairTuple<Boolean, Iterator>> getNextValidIterator() {

        LinkedList<PairTuple<Boolean, Iterator>> resultList = new LinkedList<>();

        // Remove first, unless it is a branch that still has children to visit.
        if (this.iteratorStack.peek().getKey() || !this.iteratorStack.peek().getValue().hasNext()) {
            this.iteratorStack.pop();
        }

        // Stack has been exhaust.
        if (iteratorStack.isEmpty()) {
            return resultList;
        }

        // Have next!
        Iterator<?> iteratorBuf = null;
        PairTuple<Boolean, Iterator> currentNode = iteratorStack.peek();
        while (currentNode.getValue().hasNext()) {

            // Put all source Iterator from Tree-iterator group
            if (currentNode.getKey()) {
                // A leaf-flagged parent holds tree nodes here, so their child iterators become the
                // new leaf entries.
                resultList.add(new PairTuple(Boolean.TRUE, (
                        iteratorBuf = getNextValidIteratorFromTreeIterator(currentNode.getValue()))));
                break;

            // put tree-iterator into node
            } else {

                // Parse valid iterator, and test if it is vacant!
                resultList = this.parseValidTreeIterator((IDataTreeIterator) currentNode.getValue().next());
                if (!resultList.isEmpty()) {
                    if (resultList.getLast().getKey()) {
                        break;
                    }
                    // Branch-only path: keep its iterators and continue from the deepest one.
                    this.pushChildIteratorToStack(resultList);
                    resultList.clear();
                    currentNode = iteratorStack.peek();
                }
            }
        }

        // If Last Value from Stack is Empty, keep testing next one.
        if (resultList.isEmpty() && !iteratorStack.isEmpty()) {
            // Recurses upward while ancestors are drained, popping each until a branch with data
            // is found or the stack empties.
            return this.getNextValidIterator();
        }
        return resultList;
    }

    protected Iterator<?> pushChildIteratorToStack(LinkedList<PairTuple<Boolean, Iterator>> sourceList) {
        if (sourceList == null || sourceList.isEmpty()) {
            return null;
        }
        Iterator<?> iteratorBuf = null;
        for (PairTuple<Boolean, Iterator> node : sourceList) {
            // Empty iterators are never pushed, so a top entry from here always has an element
            // when pushed.
            if (!node.getValue().hasNext()) {
                continue;
            }
            // Pushed in list order, so the deepest, last entry ends up on top and is read first.
            this.iteratorStack.push(node);
            if (node.getKey()) {
                iteratorBuf = node.getValue();
            }
        }
        // Non-null only when a leaf iterator was pushed, which is what makes a walk possible.
        return iteratorBuf;
    }

    /**
     * Return branch & leaf iterators from Current node.
     * @param rootTreeIterator Current root iterator
     * @return   linked list of iterators, bool indicate if is leaf-iterator.
     */
    protected LinkedList<PairTuple<Boolean, Iterator>> parseValidTreeIterator(
            IDataTreeIterator rootTreeIterator) {
        LinkedList<PairTuple<Boolean, Iterator>> resultList = new LinkedList<>();
        if (rootTreeIterator == null) {
            return resultList;
        }
        Iterator<?> iteratorBuf = rootTreeIterator.getChildIterator();
        if (iteratorBuf != null && iteratorBuf.hasNext()) {
            // The branch iterator is kept before its first child is consumed, so later siblings
            // are still reached through it.
            resultList.add(new PairTuple(rootTreeIterator.isLeafBranch(), iteratorBuf));
            if (!rootTreeIterator.isLeafBranch()) {
                IDataTreeIterator childTreeIterator;
                // Consumes the first child node to descend down the leftmost path.
                if ((childTreeIterator = (IDataTreeIterator)iteratorBuf.next()) != null) {
                    resultList.addAll(parseValidTreeIterator(childTreeIterator));
                }
            }
        }
        return resultList;
    }

    /**
     * add All Child iterator from a specified Iterator, until reach last tree-iterator(Leaf Node).
     *
     * @param iterator Source iterator of row
     * @return linked list of child iterators, bool indicate if is leaf-iterator.
     */
    protected LinkedList<PairTuple<Boolean, Iterator>> pushChildIteratorToStack(Iterator<?> iterator) {

        LinkedList<PairTuple<Boolean, Iterator>> resultList = new LinkedList<>();
        if (iterator == null || !iterator.hasNext()) {
            return resultList;
        }

        Iterator<?> iteratorBuf = null;
        // Consumes one item to test whether it is a tree node; a null item throws
        // NullPointerException.
        Object item = iterator.next();
        Class<?> itemClassType = item.getClass();

        if (IDataTreeIterator.class.isAssignableFrom(itemClassType)) {
            IDataTreeIterator treeIterator = (IDataTreeIterator) item;
            iteratorBuf = treeIterator.getChildIterator();
            if (iteratorBuf != null && iteratorBuf.hasNext()) {
                if (treeIterator.isLeafBranch()) {
                    resultList.add(new PairTuple(Boolean.TRUE, iteratorBuf));
                } else {
                    resultList.addAll(this.pushChildIteratorToStack(treeIterator.getChildIterator()));
                }
            }
        } else {
            resultList.add(new PairTuple(Boolean.TRUE, iteratorBuf));
        }
        return resultList;
    }

    @Override
    public Object next() {
        // hasNext is only called here if the last result was used up, so a prior true is not
        // recomputed.
        if (!this.canMoveNext) {
            this.canMoveNext = this.hasNext();
        }
        if (this.canMoveNext) {
            // Reset so each element needs a fresh hasNext check.
            this.canMoveNext = false;
            return this.iteratorStack.peek().getValue().next();
        }
        // Thrown on exhaustion in place of the usual NoSuchElementException.
        throw new IndexOutOfBoundsException();
    }
}
