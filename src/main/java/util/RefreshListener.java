/*
 * A single callback that takes no arguments and returns nothing, so a lambda can implement it.
 */
package util;

/**
 * ChatApplication.notifyListeners で呼ばれる, 表示中の画面の再読み込み.
 */
public interface RefreshListener {
    void onRefresh();
}
