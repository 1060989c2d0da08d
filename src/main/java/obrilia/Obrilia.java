package obrilia;

import java.lang.reflect.InvocationTargetException;

/**
 * Enables assertions and loads the main class obrilia.DecompilerMain reflectively.
 *
 */
public class Obrilia {
    /**
     * Assertions are enabled before obrilia.DecompilerMain is loaded, so they apply to classes loaded
     * afterwards; args is passed as a single String[] constructor argument.
     */
    public static void main(String[] args) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Obrilia.class.getClassLoader().setDefaultAssertionStatus(true);
        String[] dummy = new String[0];
        Class.forName("obrilia.DecompilerMain").getConstructor(dummy.getClass()).newInstance(new Object[]{args});
    }
}
