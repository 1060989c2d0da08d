package obrilia;

/**
 * VariableNames - letter names of truth table input variables.
 */
public class VariableNames {

  private VariableNames() {
    // no construction
  }

  public static String variableName(int index) {
    // variable names, in groups of 25:
    //   0 .. 24   : a .. y
    //  25 ..      : Ba ..
    int major = index / 25;
    int minor = index % 25;

    // More than 625 variables would break the two-letter scheme and trip this assertion.
    assert major >= 0 && major < 25;
    assert minor >= 0 && minor < 25;

    // major letter
    char[] name;
    if(major == 0) {
      name = new char[1];
      name[0] = (char) ('a' + minor);
    } else {
      name = new char[2];
      name[0] = (char) ('A' + major);
      name[1] = (char) ('a' + minor);
    }

    return new String(name);
  }
}
