package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Reads "--long", "-s" options and their values from the command line. Options are declared
 * through the factories fileOptions(), stringOptions() and flagOptions() before parse(); every
 * argument that is not an option is kept for remainingArgs().
 */
public class ArgumentParser {

    private final List<Option<?>> options = new ArrayList<>();
    private final List<String> remaining = new ArrayList<>();

    public Factory<FileOption> fileOptions() {
        return new Factory<>(FileOption::new);
    }

    public Factory<StringOption> stringOptions() {
        return new Factory<>(StringOption::new);
    }

    public Factory<FlagOption> flagOptions() {
        return new Factory<>(FlagOption::new);
    }

    public void parse(String[] args) throws ArgumentException {
        // An option given twice keeps its last value.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A lone "-" and any argument not starting with '-' are positional. They are kept in
            // order and may sit between options.
            if (!arg.startsWith("-") || arg.length() < 2) {
                remaining.add(arg);
                continue;
            }
            // Matching is by exact text, so "--name=value" and bundled "-ab" are unknown and
            // throw.
            Option<?> option = find(arg);
            if (option == null) {
                throw new ArgumentException("Unknown option " + arg);
            }
            // A flag consumes no following argument, and its convert receives null.
            if (!option.takesValue()) {
                option.set(null);
            } else if (i + 1 < args.length) {
                // The next argument is taken as the value even when it starts with '-', and the
                // loop skips over it.
                option.set(args[++i]);
            } else {
                throw new ArgumentException("Option " + arg + " needs a value");
            }
        }
    }

    public String[] remainingArgs() {
        return remaining.toArray(new String[0]);
    }

    private Option<?> find(String arg) {
        for (Option<?> option : options) {
            // When two options share a name, the first one declared wins.
            if (arg.equals("--" + option.longName)
                    || (option.shortName != 0 && arg.equals("-" + option.shortName))) {
                return option;
            }
        }
        return null;
    }

    /**
     * Declares options of one kind; each option made is known to the parser.
     */
    public final class Factory<O extends Option<?>> {
        private final BiFunction<Character, String, O> maker;

        private Factory(BiFunction<Character, String, O> maker) {
            this.maker = maker;
        }

        public O option(String longName) {
            return option((char) 0, longName);
        }

        public O option(char shortName, String longName) {
            // Every option is registered as soon as it is made, so it must be declared before
            // parse().
            O option = maker.apply(shortName, longName);
            options.add(option);
            return option;
        }
    }

    /**
     * One option: its names, its value (the default until it is given) and whether it was given.
     */
    public abstract static class Option<T> {
        private final char shortName;
        private final String longName;
        private T value;
        private boolean present;

        protected Option(char shortName, String longName, T value) {
            this.shortName = shortName;
            this.longName = longName;
            this.value = value;
        }

        /**
         * Sets the value directly, so call it before parse(). Called after, it overwrites a parsed
         * value.
         */
        public Option<T> withDefault(T defaultValue) {
            value = defaultValue;
            return this;
        }

        /**
         * Marks an option that may be left out; its value is then null, as for every option
         * without a default.
         */
        public Option<T> asOptional() {
            return this;
        }

        public T getValue() {
            return value;
        }

        public boolean isPresent() {
            return present;
        }

        /**
         * Subclasses that take no value override this. The value then comes from convert(null).
         */
        protected boolean takesValue() {
            return true;
        }

        /** Converts the argument that follows the option (null for a flag). */
        protected abstract T convert(String argument);

        /**
         * present stays false for an option never given, and getValue then returns the default or
         * null.
         */
        private void set(String argument) {
            value = convert(argument);
            present = true;
        }
    }
}
