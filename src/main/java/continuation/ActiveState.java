/*
 * A list node that always reports itself active and serves as its own list, so getList returns
 * this same instance.
 */
package continuation;

import continuation.internal.LockFreeLinkedListNode;

public final class ActiveState extends LockFreeLinkedListNode implements NodeState{
    @Override
    public boolean isActive(){
        return true;
    }
    @Override
    public ActiveState getList(){
        return this;
    }
    @Override
    public String toString(){
        return super.toString();
    }
}
