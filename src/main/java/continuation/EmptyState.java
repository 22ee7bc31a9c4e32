/*
 * A state with no list, so getList always returns null; toString shows Active or New depending on
 * the flag given at construction.
 */
package continuation;

final class EmptyState implements NodeState {
    private final boolean active;
    public EmptyState(boolean active){
        this.active = active;
    }
    @Override
    public boolean isActive(){
        return active;
    }
    @Override
    public ActiveState getList(){
        return null;
    }
    @Override
    public String toString(){
        return ("Empty{" + (this.isActive() ? "Active" : "New") + '}');
    }
}
