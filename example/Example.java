import java.util.logging.Logger;

/** Logs each command-line argument through java.util.logging, set up by example/logging.properties. */
public class Example {
    public static void main(String[] args) {
        Logger log = Logger.getLogger(Example.class.getName());
        for (String arg : args) {
            log.info(arg);
        }
    }
}
