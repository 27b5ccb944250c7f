package bravarix;

final class Longs {

    static int compare(long a, long b) {
        return Long.compare(a, b);
    }
}
