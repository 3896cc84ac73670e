package testapp;

/**
 * An application class without a main method.
 */
public class Plain {

    public int answer() {
        return 42;
    }
}
