package testapp;

/**
 * An application class of the agent's tests.
 */
public class Hello {

    public static void main(String[] args) {
        System.out.println(new Hello().greet());
    }

    public String greet() {
        return "hello";
    }
}
