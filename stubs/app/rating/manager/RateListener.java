// Stands in for the rating library's listener: stars picked, whether the store was opened, and the
// score as a float.
package app.rating.manager;

public interface RateListener {
    void onRated(int stars, boolean openStore, float score);
}
