package testapp;

/**
 * An application class of the agent's tests; given a number of milliseconds, it runs that long.
 */
public class Hello {

    public static void main(String[] args) throws InterruptedException {
        System.out.println(new Hello().greet());
        if (args.length > 0) {
            Thread.sleep(Long.parseLong(args[0]));
        }
    }

    public String greet() {
        return "hello";
    }
}
