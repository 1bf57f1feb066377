package com.telredex.rutube;

public final class ApiPacer {
    private static long next;

    // Keeps consecutive API calls at least 1.3 s apart.
    public static synchronized void await() throws InterruptedException {
        long delay = next - System.nanoTime();
        if (next != 0 && delay > 0)
            Thread.sleep(delay / 1_000_000L, (int) (delay % 1_000_000L));
        // Set after sleeping, so each gap runs from the previous call's return.
        next = System.nanoTime() + 1_300_000_000L;
    }
}
