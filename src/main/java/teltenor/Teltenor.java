package teltenor;

/**
 * Entry class whose main method takes no action, so launching it starts nothing and ignores any
 * arguments.
 */
public class Teltenor {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }
}
