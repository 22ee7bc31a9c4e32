package unnamed;

// Stand-in for renamed library internals (play-billing) that the mixed classes reach: the product list is known.
public interface QueryCallback {
    void onReady();
}
