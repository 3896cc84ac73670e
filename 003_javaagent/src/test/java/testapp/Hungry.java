package testapp;

import java.util.ArrayList;
import java.util.List;

/**
 * An application of the agent's tests that runs out of memory, lets it go and runs on a while.
 */
public class Hungry {

    public static void main(String[] args) throws InterruptedException {
        List<byte[]> hoard = new ArrayList<>();
        try {
            while (true) {
                hoard.add(new byte[1024 * 1024]);
            }
        } catch (OutOfMemoryError e) {
            hoard.clear();
        }
        System.out.println("recovered");
        Thread.sleep(Long.parseLong(args[0]));
    }
}
