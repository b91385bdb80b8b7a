/**
 * Keeps start and shutdown flags in static fields: the first startState call returns 0 and later
 * ones 2; markDestroyed makes isExiting true.
 */
final class AppStatus {
    private static int starts;
    private static boolean destroyed;

    static int startState(App app) {
        // The post-increment compares the old count, so only the first call ever sees zero.
        return starts++ == 0 ? 0 : 2;
    }

    static boolean isExiting() {
        return destroyed;
    }

    static void markDestroyed() {
        destroyed = true;
    }

    static boolean isDestroyBlocked(boolean unconditional) {
        return false;
    }
}
